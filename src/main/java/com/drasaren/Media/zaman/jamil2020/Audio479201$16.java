/*
 * Download listener bound to one Audio618862 and one AudioItem. It passes the finished
 * DownloadResult to Audio618862.onTrackInfoDownloaded.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479201$16 implements Downloader.DownloadListener {
    final Audio618862 audio;

    final AudioItem item;

    Audio479201$16(Audio618862 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult fetchResult) {
        Audio618862.onTrackInfoDownloaded(audio, item, fetchResult);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the URL, and each later matching code overwrites it; all
        // other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
