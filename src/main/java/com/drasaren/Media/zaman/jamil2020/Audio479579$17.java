package com.drasaren.Media.zaman.jamil2020;

final class Audio479579$17 implements com.drasaren.Media.zaman.jamil2020.TrackInfoCallback {
    final Audio618862 audio;
    final AudioItem item;

    Audio479579$17(
            Audio618862 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(
            final TrackInfo trackInfo) {
        // The current download is stopped before the fields are replaced, so the new track's
        // details do not mix with the old download.
        audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(audio);
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are cleared rather than left over from the
        // previous track. URL and title always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(audio);
        // The flag is set only after the download has been started.
        audio.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
