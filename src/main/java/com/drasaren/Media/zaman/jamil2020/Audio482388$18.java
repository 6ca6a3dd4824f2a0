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
     * access$5500 runs before the fields are filled and trackInfoLoaded is set.
     */
    public void run() {
        this.activity.removeDialog(3);
        Audio618862.access$5300(this.activity);
        Audio618862.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618862.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
