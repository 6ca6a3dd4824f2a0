/*
 * Fallback that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast. Unlike the lookup callback, it discards the old track-info dialog before
 * setting the fields.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482334$18 implements Runnable {
    final Audio618862 activity;
    final AudioItem item;

    Audio482334$18(final Audio618862 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(this.activity);
        Audio618862.discardTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio618862.scrollTrackInfoToTop(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
