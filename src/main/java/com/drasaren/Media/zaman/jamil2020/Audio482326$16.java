package com.drasaren.Media.zaman.jamil2020;

/**
 * Passes download results and selected progress messages for one item back to the Audio618862
 * instance.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final Audio618862 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio618862 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult downloadResult) {
        Audio618862.onTrackInfoDownloaded(audio, item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int numBytes) {
        // Only progress codes -3 and -1 store the message; other values, including byte counts,
        // are ignored.
        if (numBytes == -3 || numBytes == -1)
            this.audio.lastBadHtml = message;
    }
}
