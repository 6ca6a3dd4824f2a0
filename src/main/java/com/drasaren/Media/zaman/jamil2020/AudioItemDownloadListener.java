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
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the failed URL. Other codes are ignored.
        if (code == -3 || code == -1)
            this.audio.lastBadHtml = url;
    }
}
