/*
 * Runnable that shows the track-info dialog without looked-up info: it closes dialog 3, ends the
 * lookup and shows dialog 2 with artist, album, year and shoutcast emptied.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482329$18 implements java.lang.Runnable
{
	final com.drasaren.Media.zaman.jamil2020.Audio618862 activity;
	final com.drasaren.Media.zaman.jamil2020.AudioItem item;

	Audio482329$18(com.drasaren.Media.zaman.jamil2020.Audio618862 activity, com.drasaren.Media.zaman.jamil2020.AudioItem item)
	{
		this.activity = activity;
		this.item = item;
		return;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		com.drasaren.Media.zaman.jamil2020.Audio618862.endTrackInfoLookup(this.activity);
		// Here discardTrackInfoDialog runs before the fields are filled and showingTrackInfo is set. Only title
		// and URL get values.
		com.drasaren.Media.zaman.jamil2020.Audio618862.discardTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		com.drasaren.Media.zaman.jamil2020.Audio618862.scrollTrackInfoToTop(this.activity);
		this.activity.showingTrackInfo = true;
		// showDialog(2) comes last, after every field and showingTrackInfo have been written.
		this.activity.showDialog(2);
		return;
	}
}
