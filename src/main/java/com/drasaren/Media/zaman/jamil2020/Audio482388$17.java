/*
 * Fills the activity's track info fields when a lookup finishes: the title and description come
 * from the item, and artist, album and year come from trackInfo. It then closes dialog 3 and shows
 * dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482388$17 implements TrackInfoCallback {
    final Audio618862 activity;
    final AudioItem item;

    Audio482388$17(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than keeping
        // values from an earlier lookup.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        // The old dialog is discarded after the fields are set and before dialog 2 is shown again.
        Audio618862.discardTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
