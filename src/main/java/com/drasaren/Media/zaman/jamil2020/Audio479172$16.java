package com.drasaren.Media.zaman.jamil2020;

/**
 * Bound to one item, so each fetch result reaches the activity together with the item it was
 * requested for.
 */
final class Audio479172$16
        implements TrackLoader.LoadListener {
    final Audio479172 audio;
    final AudioItem item;

    Audio479172$16(Audio479172 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        audio.onTrackFetched(item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only the messages for codes -3 and -1 are kept.
        if ((code == -3) || (code == -1)) {
            // Messages with any other code leave the previous statusMessage in place.
            audio.statusMessage = message;
        }
    }
}
