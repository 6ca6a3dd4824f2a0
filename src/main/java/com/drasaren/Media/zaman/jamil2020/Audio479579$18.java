/*
 * Shows the track info dialog for an item without looked-up details. It removes dialog 3, ends the
 * lookup and discards the old dialog. It then takes title and description from the item, clears
 * artist, album, year and shoutcast, and shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479579$18 implements Runnable {
    final Audio618862 audio;
    final AudioItem item;

    Audio479579$18(
            Audio618862 audio,
            AudioItem item) {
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
        // The fields are set before the dialog is scrolled to its top.
        Audio618862.scrollTrackInfoToTop(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
