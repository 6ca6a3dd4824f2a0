package com.drasaren.Media.zaman.jamil2020;

/**
 * Passes download results and selected progress messages for one item back to the Audio482326
 * instance.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final Audio482326 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio482326 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        Audio482326.access$3300(audio, item, downloadResult);
    }

    @Override
    public final void onDownloadProgress(String message, int numBytes) {
        // Only progress codes -3 and -1 store the message; other values, including byte counts,
        // are ignored.
        if (numBytes == -3 || numBytes == -1)
            this.audio.downloadMessage = message;
    }
}
