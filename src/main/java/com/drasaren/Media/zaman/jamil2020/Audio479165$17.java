/*
 * When a track-info lookup finishes, fills the activity's track-info fields from the result and
 * the item, then removes dialog 3 and shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479165$17 implements TrackInfoCallback
{
    final Audio618862 activity;
    final AudioItem item;

    Audio479165$17(Audio618862 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(activity);
        activity.trackInfoTitle = item.title;
        // Title and description always come from the item. When info is null, artist, album and
        // year are set to empty strings instead of keeping values from an earlier lookup.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio618862.scrollTrackInfoToTop(activity);
        // Set before discardTrackInfoDialog runs, so that call already sees the info as downloaded.
        activity.showingTrackInfo = true;
        Audio618862.discardTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
