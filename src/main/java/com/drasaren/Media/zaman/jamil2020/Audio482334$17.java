package com.drasaren.Media.zaman.jamil2020;

final class Audio482334$17 implements TrackInfoCallback {
    final Audio482334 activity;
    final AudioItem item;

    Audio482334$17(final Audio482334 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and year as empty strings rather than null. All fields
     * are set before showDialog(2) so the dialog reads current values.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio482334.access$5300(this.activity);
        // The title and file name always come from the item, whether or not trackInfo is present.
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackFileName = this.item.fileName;
        Audio482334.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        Audio482334.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
