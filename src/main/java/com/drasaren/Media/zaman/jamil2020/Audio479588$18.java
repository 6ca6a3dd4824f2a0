package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$18 implements Runnable {
    final AudioItem item;
    final Audio618862 activity;

    Audio479588$18(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and file name. Artist, album, year and server text
     * are blank, and dialog 3 is removed first.
     */
    @Override
    public final void run() {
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
