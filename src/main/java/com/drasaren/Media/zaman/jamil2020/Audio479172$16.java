/*
 * Listens for a download for an Audio618862 screen and its AudioItem: a finished download is
 * passed to Audio618862.onTrackInfoDownloaded, and status codes -3 or -1 store the URL in
 * lastBadHtml.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479172$16
        implements Downloader.DownloadListener {
    final Audio618862 audio;
    final AudioItem item;

    Audio479172$16(Audio618862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(audio, item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        if ((code == -3) || (code == -1)) {
            audio.lastBadHtml = url;
        }
    }
}
