package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio618862 this$0;

    Audio479588$17(Audio618862 arg0, AudioItem audioitem) {
        this.this$0 = arg0;
        this.item = audioitem;
    }

    /**
     * Removes dialog 3 and shows dialog 2 with this item's details. The fields are filled before
     * prepareTrackDialog and showDialog. Null track info leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
