package com.drasaren.Media.zaman.jamil2020;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {
    final Audio482326 audio;
    final AudioItem item;

    AudioItemTrackInfoCallback(Audio482326 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Every info field is assigned, including blanks, so no value from a previously shown
        // track remains.
        audio.removeDialog(3);
        Audio482326.access$5300(audio);
        audio.infoTitle = this.item.title;
        // Without track info, artist, album and genre are blanked. Title and path always come from
        // the item.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = this.item.path;
        Audio482326.access$5100(audio);
        audio.trackInfoDialogOpen = true;
        Audio482326.access$5500(audio);
        audio.showDialog(2);
    }
}
