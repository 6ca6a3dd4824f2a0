package com.drasaren.Media.zaman.jamil2020;

final class Audio482343$18 implements Runnable {
	final AudioItem item;
	final Audio482343 audio;

	Audio482343$18(Audio482343 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This fallback runs without track info. Playback is reset first, then artist, album,
		// genre and subtitle are blanked so no earlier values show.
		audio.removeDialog(3);
		Audio482343.dismissLoading(audio);
		Audio482343.resetPlayback(audio);
		audio.title = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.subtitle = "";
		audio.url = item.url;
		Audio482343.updateDisplay(audio);
		audio.showInfo = true;
		audio.showDialog(2);
	}
}
