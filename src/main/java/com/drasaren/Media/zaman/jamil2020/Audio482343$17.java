package com.drasaren.Media.zaman.jamil2020;

final class Audio482343$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio482343 audio;

	Audio482343$17(Audio482343 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 and the loading indicator are dismissed before dialog 2 is shown.
		audio.removeDialog(3);
		Audio482343.dismissLoading(audio);
		audio.title = item.title;
		if (trackInfo != null) {
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;
			audio.genre = trackInfo.genre;
		}
		else {
			// Without track info the fields are blanked, so values from the previous track do not
			// remain.
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		// The subtitle is always cleared, whether or not track info arrived.
		audio.subtitle = "";
		audio.url = item.url;
		Audio482343.updateDisplay(audio);
		audio.showInfo = true;
		Audio482343.resetPlayback(audio);
		audio.showDialog(2);
	}
}
