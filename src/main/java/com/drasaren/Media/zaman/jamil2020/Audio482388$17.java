package com.drasaren.Media.zaman.jamil2020;

final class Audio482388$17 implements TrackInfoCallback {
    final Audio482388 activity;
    final AudioItem item;

    Audio482388$17(Audio482388 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        Audio482388.access$5300(this.activity);
        this.activity.infoName = this.item.name;
        // A null trackInfo still opens dialog 2, with title, artist and album set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoPath = this.item.path;
        Audio482388.access$5100(this.activity);
        this.activity.trackInfoLoaded = true;
        Audio482388.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
