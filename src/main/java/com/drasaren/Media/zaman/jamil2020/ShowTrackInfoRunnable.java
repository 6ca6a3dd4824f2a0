/*
 * Shows dialog 2 for an item without looked-up details: artist, album, year and shoutcast are
 * blanked, and title and description come from the item. Unlike the TrackInfoCallback, it discards
 * the info dialog before filling the fields.
 */
package com.drasaren.Media.zaman.jamil2020;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio618862 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio618862 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(audio);
        Audio618862.discardTrackInfoDialog(audio);
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
