/*
 * Relays the end of one item's download to Audio618862.onTrackInfoDownloaded, and stores the URL
 * from some status reports on the shared Audio618862.
 */
package com.drasaren.Media.zaman.jamil2020;

/**
 * Forwards download events for one item to its Audio618862.
 */
final class Audio482390$16 implements Downloader.DownloadListener {
    final Audio618862 audio;
    final AudioItem item;

    Audio482390$16(Audio618862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(this.audio, this.item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 reach the assignment; any other code returns without touching
        // lastBadHtml.
        if ((code != -3) && (code != -1))
            return;
        this.audio.lastBadHtml = url;
    }
}
