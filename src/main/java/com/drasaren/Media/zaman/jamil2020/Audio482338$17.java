package com.drasaren.Media.zaman.jamil2020;

final class Audio482338$17 implements TrackInfoCallback {

    Audio482338$17(final Audio618862 owner, final AudioItem itemFinal) {
        this$0 = owner;
        item = itemFinal;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        this$0.removeDialog(3);
        Audio618862.endTrackInfoLookup(this$0);
        this$0.trackInfoTitle = item.title;
        // With null info the dialog still opens, with empty title, artist and album. The comment
        // is always cleared.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(this$0);
        this$0.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(this$0);
        // Opened only after every info field is set, so it shows this item's values.
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio618862 this$0;
}
