package com.drasaren.Media.zaman.jamil2020;

/**
 * Download callback bound to one audio item. Only error codes -3 and -1 store the error text;
 * other codes are ignored.
 */
final class Audio479588$16 implements Downloader.DownloadListener {
    final AudioItem item;
    final Audio618862 this$0;

    Audio479588$16(Audio618862 arg0, AudioItem audioitem) {
        this.this$0 = arg0;
        this.item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(this.this$0, this.item, result);
    }

    @Override
    public final void onStatus(String error, int networkerror) {
        if ((networkerror == -3) || (networkerror == -1)) {
            this.this$0.lastBadHtml = error;
        }
    }
}
