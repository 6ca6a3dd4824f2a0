package com.drasaren.Media.zaman.jamil2020;

/**
 * The title and location always come from the item. The remaining fields come from trackInfo.
 */
final class Audio479201$17 implements TrackInfoCallback {
    final Audio479201 audio;

    final AudioItem item;

    Audio479201$17(Audio479201 audio479201, AudioItem audioItem) {
        audio = audio479201;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoTimeout();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with the artist, album and genre left empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        // The fields are filled before showDialog(2) so the dialog shows the current values.
        audio.updateTrackInfo();
        audio.trackInfoDialogShown = true;
        audio.refreshControls();
        audio.showDialog(2);
    }
}
