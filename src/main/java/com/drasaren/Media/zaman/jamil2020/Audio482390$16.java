package com.drasaren.Media.zaman.jamil2020;

/**
 * Forwards download events for one item to its Audio482390.
 */
final class Audio482390$16 implements Downloader.DownloadListener {
    final Audio482390 audio;
    final AudioItem item;

    Audio482390$16(Audio482390 paramAudio482390, AudioItem paramAudioItem) {
        this.audio = paramAudio482390;
        this.item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        this.audio.onTrackDownloaded(this.item, result);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 update statusMessage. Every other status is ignored.
        if ((status != -3) && (status != -1))
            return;
        this.audio.statusMessage = message;
    }
}
