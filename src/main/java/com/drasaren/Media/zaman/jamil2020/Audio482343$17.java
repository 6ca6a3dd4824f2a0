/*
 * When track info arrives, removes dialog 3, ends the lookup, fills the track-info fields from the
 * item and the result, and shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482343$17 implements TrackInfoCallback {

	final AudioItem item;
	final Audio618862 audio;

	Audio482343$17(Audio618862 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio618862.endTrackInfoLookup(audio);
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked so no earlier
		// values remain.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio618862.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		Audio618862.discardTrackInfoDialog(audio);
		audio.showDialog(2);
	}
}
