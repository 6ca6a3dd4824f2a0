/*
 * Callback run when track info has loaded. It closes dialog 3, ends the lookup, and fills the
 * Audio618862 track-info fields from the TrackInfo and the item. It then scrolls to the top, marks
 * the info as showing and calls discardTrackInfoDialog just before showing dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479201$17 implements TrackInfoCallback {
    final Audio618862 audio;

    final AudioItem item;

    Audio479201$17(Audio618862 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(audio);
        // Title and description always come from the item, never from the TrackInfo.
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with the artist, album and year left empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
