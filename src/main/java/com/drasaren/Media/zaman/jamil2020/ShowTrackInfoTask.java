/*
 * Fills the activity's track info fields from the item alone, setting title and description and
 * emptying every other field, after removing dialog 3 and ending any lookup. It then marks track
 * info as showing and opens dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class ShowTrackInfoTask implements Runnable {

    final Audio618862 activity;
    final AudioItem item;

    ShowTrackInfoTask(Audio618862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Audio618862.endTrackInfoLookup(activity);

        Audio618862.discardTrackInfoDialog(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        Audio618862.scrollTrackInfoToTop(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
