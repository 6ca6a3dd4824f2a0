/*
 * Ends a track-info lookup without a result and shows dialog 2 with only the item's title and
 * description, with every other field blanked.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479165$18 implements Runnable
{
    final Audio618862 activity;
    final AudioItem item;

    Audio479165$18(Audio618862 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio618862.endTrackInfoLookup(activity);
        // Unlike the info callback, this calls discardTrackInfoDialog while showingTrackInfo still
        // holds its previous value.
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
