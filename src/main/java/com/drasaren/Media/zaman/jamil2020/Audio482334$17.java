/*
 * Callback for a finished track-info lookup that removes dialog 3, ends the lookup, and fills the
 * activity's track-info fields before showing dialog 2. Title and description always come from the
 * item; artist, album and year come from the TrackInfo, or become empty strings when it is null,
 * and the shoutcast field is always cleared. The fields are set before dialog 2 is shown so it
 * reads the new values.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482334$17 implements TrackInfoCallback {
    final Audio618862 activity;
    final AudioItem item;

    Audio482334$17(final Audio618862 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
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
        Audio618862.discardTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
