package com.drasaren.Media.zaman.jamil2020;

final class Audio481523$18 implements Runnable {
	final Audio481523 audio;
	final AudioItem item;

	Audio481523$18(Audio481523 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		audio.unregisterExternalStorageReceiver();
		audio.checkAudioPermissionsAndPlay();
		
		audio.title = this.item.title;
		audio.artist = "";
		audio.album = "";
		audio.year = "";
		audio.genre = "";
		audio.path = this.item.path;
		
		audio.setupButtons();
		audio.infoLoaded = true;
		audio.showDialog(2);
	}

}
