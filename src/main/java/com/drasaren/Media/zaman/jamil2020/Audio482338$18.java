/*
 * Shows the item's track-info dialog when no details were retrieved: the title and description
 * come from the item, and every other field is blank.
 */
package com.drasaren.Media.zaman.jamil2020;

/**
 * Same steps as the track-info callback with null info. Here, though, discardTrackInfoDialog runs before the
 * fields are filled.
 */
final class Audio482338$18 implements Runnable {

    Audio482338$18(final Audio618862 owner, final AudioItem itemFinal) {
        activity = owner;
        item = itemFinal;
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
        // The flag is set before showDialog(2), so the activity sees it while the dialog is being
        // built.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio618862 activity;
}
