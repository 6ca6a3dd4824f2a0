package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio618862 activity;

    Audio479588$17(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Removes dialog 3 and shows dialog 2 with this item's details. The fields are filled before
     * discardTrackInfoDialog and showDialog. Null track info leaves artist, album and year empty.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        this.activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.activity.trackInfoArtist = trackinfo.artist;
            this.activity.trackInfoAlbum = trackinfo.album;
            this.activity.trackInfoYear = trackinfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
