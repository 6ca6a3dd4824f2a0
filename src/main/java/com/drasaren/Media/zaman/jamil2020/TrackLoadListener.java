package com.drasaren.Media.zaman.jamil2020;

/**
 * Passes the result for one item to the activity and keeps the failed URL for selected codes.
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
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the failed URL. Other codes are ignored.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = url;
        }
    }

}
