/*
 * Download listener bound to one activity and item: completion goes to the activity's static
 * handler, and a status code of -3 or -1 stores the URL in lastBadHtml.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482338$16 implements Downloader.DownloadListener {

    Audio482338$16(final Audio618862 owner, final AudioItem itemFinal) {
        activity = owner;
        item = itemFinal;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(activity, item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }

    final AudioItem item;
    final Audio618862 activity;
}
