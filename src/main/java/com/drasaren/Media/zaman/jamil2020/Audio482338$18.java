package com.drasaren.Media.zaman.jamil2020;

/**
 * Same steps as the track-info callback with null info. Here, though, discardTrackInfoDialog runs before the
 * fields are filled.
 */
final class Audio482338$18 implements Runnable {

    Audio482338$18(final Audio618862 owner, final AudioItem itemFinal) {
        this$0 = owner;
        item = itemFinal;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio618862.endTrackInfoLookup(this$0);
        Audio618862.discardTrackInfoDialog(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final AudioItem item;
    final Audio618862 this$0;
}
