package com.drasaren.Media.zaman.jamil2020;

/**
 * Passes a load result on to the activity together with the item captured when the listener was
 * created.
 */
final class Audio479201$16 implements TrackLoader.LoadListener {
    final Audio479201 audio;

    final AudioItem item;

    Audio479201$16(Audio479201 audio479201, AudioItem audioItem) {
        audio = audio479201;
        item = audioItem;
    }

    @Override
    public final void onLoaded(FetchResult fetchResult) {
        audio.handleFetchResult(item, fetchResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failed URL. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.failedUrl = url;
        }
    }
}
