package com.drasaren.Media.zaman.jamil2020;

final class Audio481523$17 implements TrackInfoCallback {
	final Audio481523 audio;
	final AudioItem item;

	Audio481523$17(Audio481523 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		audio.unregisterExternalStorageReceiver();
		
		audio.title = this.item.title;
		if (trackInfo != null) {
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;
			audio.year = trackInfo.year;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.year = "";
		}
		audio.genre = "";
		audio.path = this.item.path;
		
		audio.setupButtons();
		audio.infoLoaded = true;
		audio.checkAudioPermissionsAndPlay();
		audio.showDialog(2);
	}

}
