package com.drasaren.Media.zaman.jamil2020;

/**
 * Listens for the fetch of one item and hands results to the owner along with that item.
 */
final class Audio482338$16 implements Downloader.DownloadListener {

    Audio482338$16(final Audio618862 owner, final AudioItem itemFinal) {
        this$0 = owner;
        item = itemFinal;
    }

    @Override
    public final void onComplete(DownloadResult result) {
        Audio618862.onTrackInfoDownloaded(this$0, item, result);
    }

    @Override
    public final void onStatus(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 record the message. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = errorMsg;
        }
    }

    final AudioItem item;
    final Audio618862 this$0;
}
