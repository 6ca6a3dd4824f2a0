/*
 * Listens to the download for one audio item. It passes the finished result, with the item, to
 * Audio618862.onTrackInfoDownloaded, and records the URL in lastBadHtml when the status code is -3
 * or -1.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio618862 activity;

    Audio479588$16(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(this.activity, this.item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        if ((code == -3) || (code == -1)) {
            this.activity.lastBadHtml = url;
        }
    }
}
