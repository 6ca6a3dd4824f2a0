/*
 * Runnable that shows the track info with only the item's title and description, with every other
 * field blanked. It follows the steps of the Audio481523$17 callback for a null result, except
 * that it discards the dialog before the fields are filled.
 */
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
		
		Audio618862.endTrackInfoLookup(audio);
		Audio618862.discardTrackInfoDialog(audio);
		
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		Audio618862.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
