package com.drasaren.Media.zaman.jamil2020;

final class AudioItemTrackInfoCallback implements TrackInfoCallback {

	final Audio479525 activity;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audio479525 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	// After got track info
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dismisses dialog 3 before showing dialog 2.
		activity.removeDialog(3);
		activity.setAudioTrackInfo();
		activity.trackTitle = item.title;
		// A null trackInfo blanks artist, album and genre, so values from an earlier track are not
		// shown.
		if(trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackPath = item.path;
		// Called only after every field is assigned, so the update sees one track's values.
		activity.updateAudioTrackInfo();
		// Have track info
		activity.haveTrackInfo = true;
		// haveTrackInfo is set before the display is prepared.
		activity.prepareTrackInfoDisplay();
		activity.showDialog(2);
	}

}
