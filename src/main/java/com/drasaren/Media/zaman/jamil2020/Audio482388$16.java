package com.drasaren.Media.zaman.jamil2020;

final class Audio482388$16 implements Downloader.DownloadListener {
    final Audio482388 activity;
    final AudioItem item;

    Audio482388$16(Audio482388 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
    	Audio482388.access$3300(activity, item, result);
    }

    @Override
    public void onError(String error, int errorCode) {
        // Only error codes -3 and -1 store the message on the activity. Any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.downloadError = error;
        }
    }
}
