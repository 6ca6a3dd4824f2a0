package com.drasaren.Media.zaman.jamil2020;

final class Audio482334$18 implements Runnable {
    final Audio482334 activity;
    final AudioItem item;

    Audio482334$18(final Audio482334 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio482334.access$5300(this.activity);
        Audio482334.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackFileName = this.item.fileName;
        Audio482334.access$5100(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
