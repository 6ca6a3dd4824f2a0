/*
 * Handles a finished track-info lookup by removing dialog 3, ending the lookup, filling the
 * screen's track-info fields and then showing dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479172$17
        implements TrackInfoCallback {
    final Audio618862 audio;
    final AudioItem item;

    Audio479172$17(Audio618862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(audio);
        // Title and description always come from the AudioItem, while artist, album and year come
        // from info and are left empty when info is null.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        // The old track-info dialog is discarded before showDialog(2), after the fields are set.
        Audio618862.discardTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
