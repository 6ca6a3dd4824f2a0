package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$18 implements Runnable {
    final AudioItem item;
    final Audio618862 this$0;

    Audio479588$18(Audio618862 arg0, AudioItem audioitem) {
        this.this$0 = arg0;
        this.item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and file name. Artist, album, year and server text
     * are blank, and dialog 3 is removed first.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.this$0);
        Audio618862.discardTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
