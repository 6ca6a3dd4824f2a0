package com.drasaren.Media.zaman.jamil2020;

final class Audio482388$18 implements Runnable {
    final Audio618862 activity;
    final AudioItem item;

    Audio482388$18(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * This gives the same end state as a null trackInfo in Audio482388$17. Here, however,
     * discardTrackInfoDialog runs before the fields are filled and showingTrackInfo is set.
     */
    public void run() {
        this.activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.activity);
        Audio618862.discardTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
