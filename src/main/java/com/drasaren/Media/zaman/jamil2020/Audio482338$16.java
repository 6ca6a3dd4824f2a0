package com.drasaren.Media.zaman.jamil2020;

/**
 * Listens for the fetch of one item and hands results to the owner along with that item.
 */
final class Audio482338$16 implements TrackFetcher.LoadListener {

    Audio482338$16(final Audio482338 owner, final AudioItem itemFinal) {
        this$0 = owner;
        item = itemFinal;
    }

    @Override
    public final void onFetched(FetchResult result) {
        Audio482338.access$3300(this$0, item, result);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only error codes -3 and -1 record the message. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastErrorMessage = errorMsg;
        }
    }

    final AudioItem item;
    final Audio482338 this$0;
}
