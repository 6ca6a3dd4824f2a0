/*
 * Receives a track info lookup result and shows it in dialog 2. Artist, album and year come from
 * the result, or are emptied when it is null, while title and description always come from the
 * item. Unlike ShowTrackInfoTask, it discards the old track info dialog only after the fields are
 * set.
 */
package com.drasaren.Media.zaman.jamil2020;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio618862 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio618862 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        activity.removeDialog(3);

        Audio618862.endTrackInfoLookup(activity);

        activity.trackInfoTitle = item.title;

        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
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

}
