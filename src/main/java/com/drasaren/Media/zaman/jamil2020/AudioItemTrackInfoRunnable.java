package com.drasaren.Media.zaman.jamil2020;

/**
 * Fallback that shows only the title and path. Every other field is cleared so details from a
 * previous item do not remain.
 */
final class AudioItemTrackInfoRunnable implements Runnable {

	final Audio479525 activity;
	final AudioItem item;

	AudioItemTrackInfoRunnable(Audio479525 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	// Show track info without details
	@Override
	public final void run() {
		// Dismisses dialog 3 before dialog 2 is shown.
		activity.removeDialog(3);
		activity.setAudioTrackInfo();
		activity.prepareTrackInfoDisplay();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackPath = item.path;
		activity.updateAudioTrackInfo();
		// Have track info
		activity.haveTrackInfo = true;
		activity.showDialog(2);
	}

}
