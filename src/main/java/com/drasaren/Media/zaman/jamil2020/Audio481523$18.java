package com.drasaren.Media.zaman.jamil2020;

final class Audio481523$18 implements Runnable {
	final Audio618862 audio;
	final AudioItem item;

	Audio481523$18(Audio618862 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		Audio618862.access$5300(audio);
		Audio618862.access$5500(audio);
		
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		Audio618862.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
