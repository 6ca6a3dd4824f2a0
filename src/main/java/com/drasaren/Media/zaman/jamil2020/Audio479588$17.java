package com.drasaren.Media.zaman.jamil2020;

final class Audio479588$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audio479588 this$0;

    Audio479588$17(Audio479588 arg0, AudioItem audioitem) {
        this.this$0 = arg0;
        this.item = audioitem;
    }

    /**
     * Removes dialog 3 and shows dialog 2 with this item's details. The fields are filled before
     * prepareTrackDialog and showDialog. Null track info leaves artist, album and genre empty.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio479588.clearTrackInfo(this.this$0);
        this.this$0.infoTitle = this.item.title;
        if (trackinfo != null) {
            this.this$0.infoArtist = trackinfo.artist;
            this.this$0.infoAlbum = trackinfo.album;
            this.this$0.infoGenre = trackinfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoFileName = this.item.fileName;
        Audio479588.refreshDisplay(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio479588.prepareTrackDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
