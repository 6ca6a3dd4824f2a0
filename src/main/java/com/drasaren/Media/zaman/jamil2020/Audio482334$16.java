package com.drasaren.Media.zaman.jamil2020;

/**
 * This holds the activity and the single item whose track load it reports on.
 */
final class Audio482334$16 implements Downloader.DownloadListener {
    final Audio618862 activity;
    final AudioItem item;

    Audio482334$16(final Audio618862 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(final DownloadResult fetchResult) {
        Audio618862.onTrackInfoDownloaded(this.activity, this.item, fetchResult);
    }

    @Override
    public final void onStatus(final String message, final int n) {
        // Only codes -3 and -1 keep the message; every other code is ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
