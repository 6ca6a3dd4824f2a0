/*
 * Callback run when a track info lookup ends. It closes dialog 3, ends the lookup, and copies the
 * item's title and description into Audio618862. It also copies artist, album and year from the
 * info, then marks track info as showing and opens dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

/**
 * Fills the track fields of Audio618862 for one item, then shows dialog 2.
 */
final class Audio482390$17 implements TrackInfoCallback {
    final Audio618862 audio;
    final AudioItem item;

    Audio482390$17(Audio618862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is cleared in both branches.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.audio);
        this.audio.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
