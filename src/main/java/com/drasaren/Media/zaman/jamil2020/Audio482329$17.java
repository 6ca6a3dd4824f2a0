/*
 * Track-info callback that closes dialog 3, ends the lookup, fills the activity's track-info
 * fields from the item and the looked-up info, and shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482329$17 implements com.drasaren.Media.zaman.jamil2020.TrackInfoCallback
{
	final com.drasaren.Media.zaman.jamil2020.Audio618862 activity;
	final com.drasaren.Media.zaman.jamil2020.AudioItem item;

	Audio482329$17(com.drasaren.Media.zaman.jamil2020.Audio618862 activity, com.drasaren.Media.zaman.jamil2020.AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(com.drasaren.Media.zaman.jamil2020.TrackInfo info)
	{
		activity.removeDialog(3);
		com.drasaren.Media.zaman.jamil2020.Audio618862.endTrackInfoLookup(activity);
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings rather than null; title and
		// description come from the item in both cases.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, whatever info contains.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		com.drasaren.Media.zaman.jamil2020.Audio618862.scrollTrackInfoToTop(activity);
		// showingTrackInfo is set before discardTrackInfoDialog and showDialog(2) run, unlike in
		// Audio482329$18.
		activity.showingTrackInfo = true;
		com.drasaren.Media.zaman.jamil2020.Audio618862.discardTrackInfoDialog(activity);
		activity.showDialog(2);
		return;
	}
}
