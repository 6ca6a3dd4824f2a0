package com.drasaren.Media.zaman.jamil2020;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio482326 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio482326 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the track info callback, but with no track info: only title and path are filled
        // and the rest are blank.
        this.audio.removeDialog(3);
        Audio482326.access$5300(audio);
        Audio482326.access$5500(audio);
        audio.infoTitle = this.item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = this.item.path;
        Audio482326.access$5100(audio);
        audio.trackInfoDialogOpen = true;
        audio.showDialog(2);
    }
}
