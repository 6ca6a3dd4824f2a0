package com.drasaren.Media.zaman.jamil2020;

/**
 * Forwards download events for one item to its Audio618862.
 */
final class Audio482390$16 implements Downloader.DownloadListener {
    final Audio618862 audio;
    final AudioItem item;

    Audio482390$16(Audio618862 paramAudio482390, AudioItem paramAudioItem) {
        this.audio = paramAudio482390;
        this.item = paramAudioItem;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(this.audio, this.item, result);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 update statusMessage. Every other status is ignored.
        if ((status != -3) && (status != -1))
            return;
        this.audio.lastBadHtml = message;
    }
}
