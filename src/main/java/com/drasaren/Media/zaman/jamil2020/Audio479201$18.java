/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast. This is the same end state as the callback given a null TrackInfo, except that
 * discardTrackInfoDialog runs before the fields are set.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479201$18 implements Runnable {
    final Audio618862 audio;

    final AudioItem item;

    Audio479201$18(Audio618862 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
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
