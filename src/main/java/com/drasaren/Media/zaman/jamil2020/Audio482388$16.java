/*
 * Forwards a finished download to Audio618862.onTrackInfoDownloaded with the bound activity and
 * item. Status codes -3 and -1 record the URL in activity.lastBadHtml.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482388$16 implements Downloader.DownloadListener {
    final Audio618862 activity;
    final AudioItem item;

    Audio482388$16(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onComplete(DownloadResult result) {
    	Audio618862.onTrackInfoDownloaded(activity, item, result);
    }

    @Override
    public void onStatus(String url, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }
}
