package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$18 implements Runnable {
    final AudioItem item;
    final Audio479588 this$0;

    Audio479588$18(Audio479588 arg0, AudioItem audioitem) {
        this.this$0 = arg0;
        this.item = audioitem;
    }

    /**
     * Shows dialog 2 with only the item's title and file name. Artist, album, genre and comment
     * are blank, and dialog 3 is removed first.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio479588.clearTrackInfo(this.this$0);
        Audio479588.prepareTrackDialog(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoFileName = this.item.fileName;
        Audio479588.refreshDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
