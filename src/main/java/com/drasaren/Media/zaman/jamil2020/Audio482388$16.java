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
    public void onStatus(String error, int errorCode) {
        // Only error codes -3 and -1 store the message on the activity. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = error;
        }
    }
}
