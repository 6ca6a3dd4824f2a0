package com.drasaren.Media.zaman.jamil2020;

final class Audio482388$18 implements Runnable {
    final Audio482388 activity;
    final AudioItem item;

    Audio482388$18(Audio482388 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * This gives the same end state as a null trackInfo in Audio482388$17. Here, however,
     * access$5500 runs before the fields are filled and trackInfoLoaded is set.
     */
    public void run() {
        this.activity.removeDialog(3);
        Audio482388.access$5300(this.activity);
        Audio482388.access$5500(this.activity);
        this.activity.infoName = this.item.name;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio482388.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        this.activity.showDialog(2);
    }
}
