/*
 * Fills the activity's track-info fields with just the item's title and description, blanks
 * artist, album, year and shoutcast, then shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class AudioItemTrackInfoRunnable implements Runnable {

	final Audio618862 activity;
	final AudioItem item;

	AudioItemTrackInfoRunnable(Audio618862 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	// Show track info without details
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio618862.endTrackInfoLookup(activity);
		// Unlike AudioItemTrackInfoCallback, this discards the old dialog before showingTrackInfo
		// is set.
		Audio618862.discardTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio618862.scrollTrackInfoToTop(activity);
		// Have track info
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
