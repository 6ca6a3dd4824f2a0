package com.drasaren.Media.zaman.jamil2020;

/**
 * Same steps as the track-info callback with null info. Here, though, access$5500 runs before the
 * fields are filled.
 */
final class Audio482338$18 implements Runnable {

    Audio482338$18(final Audio482338 owner, final AudioItem itemFinal) {
        this$0 = owner;
        item = itemFinal;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio482338.access$5300(this$0);
        Audio482338.access$5500(this$0);
        this$0.infoFileName = item.fileName;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoDetails = item.details;
        Audio482338.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio482338 this$0;
}
