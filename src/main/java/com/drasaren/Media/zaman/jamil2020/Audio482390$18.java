/*
 * Runnable that shows track info for one item without looked-up details. It closes dialog 3, ends
 * the lookup, and fills only the title and description before opening dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482390$18 implements Runnable {
    final Audio618862 audio;
    final AudioItem item;

    Audio482390$18(Audio618862 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.audio);
        Audio618862.discardTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // Empty strings replace any values left from an earlier item.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
