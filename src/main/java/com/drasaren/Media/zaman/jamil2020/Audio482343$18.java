/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, album, year and shoutcast fields are blanked.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482343$18 implements Runnable {
	final AudioItem item;
	final Audio618862 audio;

	Audio482343$18(Audio618862 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio618862.endTrackInfoLookup(audio);
		Audio618862.discardTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio618862.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
