/*
 * Shows dialog 2 with only the AudioItem's own title and description after removing dialog 3 and
 * ending the lookup, clearing the artist, album, year and shoutcast fields.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479172$18
        implements Runnable {
    final Audio618862 audio;
    final AudioItem item;

    Audio479172$18(Audio618862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(audio);
        Audio618862.discardTrackInfoDialog(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
