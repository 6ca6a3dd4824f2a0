package com.drasaren.Media.zaman.jamil2020;

/**
 * Passes the result for one item to the activity and keeps the HTML for selected statuses.
 */
final class TrackLoadListener implements Downloader.DownloadListener {
    final Audio618862 activity;
    final AudioItem item;

    TrackLoadListener(Audio618862 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(activity, item, result);
	}

    @Override
    public final void onStatus(String html, int total) {
        // Only totals -3 and -1 store the HTML; all other values are ignored.
        if (total == -3 || total == -1) {
            activity.lastBadHtml = html;
        }
    }

}
