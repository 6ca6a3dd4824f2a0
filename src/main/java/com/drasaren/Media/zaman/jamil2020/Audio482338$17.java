package com.drasaren.Media.zaman.jamil2020;

final class Audio482338$17 implements TrackInfoCallback {

    Audio482338$17(final Audio482338 owner, final AudioItem itemFinal) {
        this$0 = owner;
        item = itemFinal;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        this$0.removeDialog(3);
        Audio482338.access$5300(this$0);
        this$0.infoFileName = item.fileName;
        // With null info the dialog still opens, with empty title, artist and album. The comment
        // is always cleared.
        if (info != null) {
            this$0.infoTitle = info.title;
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoComment = "";
        this$0.infoDetails = item.details;
        Audio482338.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio482338.access$5500(this$0);
        // Opened only after every info field is set, so it shows this item's values.
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio482338 this$0;
}
