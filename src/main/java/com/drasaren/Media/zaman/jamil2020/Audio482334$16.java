/*
 * Download listener tied to one activity and track: a finished download goes to
 * Audio618862.onTrackInfoDownloaded, and a status of -3 or -1 stores that URL in the activity's
 * lastBadHtml.
 */
package com.drasaren.Media.zaman.jamil2020;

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
    public final void onStatus(final String url, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
