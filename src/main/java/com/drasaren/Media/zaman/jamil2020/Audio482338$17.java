/*
 * When track info arrives, it closes dialog 3, ends the lookup, and fills the activity's
 * track-info fields from the item and the info. It then scrolls to the top, marks the info as
 * showing, discards the old dialog and shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482338$17 implements TrackInfoCallback {

    Audio482338$17(final Audio618862 owner, final AudioItem itemFinal) {
        activity = owner;
        item = itemFinal;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left blank.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(activity);
        activity.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
    final Audio618862 activity;
}
