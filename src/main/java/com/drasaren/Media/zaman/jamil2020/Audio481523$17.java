/*
 * Callback that removes dialog 3, ends the lookup, fills the track info fields of Audio618862 from
 * the item and the result, scrolls to the top, discards the old dialog and shows dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio481523$17 implements TrackInfoCallback {
	final Audio618862 audio;
	final AudioItem item;

	Audio481523$17(Audio618862 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		
		Audio618862.endTrackInfoLookup(audio);
		
		audio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from an earlier lookup are
		// overwritten rather than shown again.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		
		Audio618862.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		Audio618862.discardTrackInfoDialog(audio);
		audio.showDialog(2);
	}

}
