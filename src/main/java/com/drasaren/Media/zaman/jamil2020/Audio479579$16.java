package com.drasaren.Media.zaman.jamil2020;

final class Audio479579$16 implements Downloader.DownloadListener {
    final Audio618862 audio;
    final AudioItem item;

    Audio479579$16(
            Audio618862 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onComplete(final DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(audio, item, result);
    }

    @Override
    public final void onStatus(final String reason, final int responseCode) {
        // The reason is kept only for these two codes. Other failures leave lastErrorMessage
        // unchanged.
        if ((responseCode == -3)
            || (responseCode == -1)) {
            audio.lastBadHtml = reason;
        }
    }
}
