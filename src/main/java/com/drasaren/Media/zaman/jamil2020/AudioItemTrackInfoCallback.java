package com.drasaren.Media.zaman.jamil2020;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

	final Audio618862 activity;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audio618862 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	// After got track info
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Dismisses dialog 3 before showing dialog 2.
		activity.removeDialog(3);
		Audio618862.endTrackInfoLookup(activity);
		activity.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Called only after every field is assigned, so the update sees one track's values.
		Audio618862.scrollTrackInfoToTop(activity);
		// Have track info
		activity.showingTrackInfo = true;
		// showingTrackInfo is set before discardTrackInfoDialog runs.
		Audio618862.discardTrackInfoDialog(activity);
		activity.showDialog(2);
	}

}
