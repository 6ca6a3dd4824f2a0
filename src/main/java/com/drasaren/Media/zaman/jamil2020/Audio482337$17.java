package com.drasaren.Media.zaman.jamil2020;

final class Audio482337$17 implements TrackInfoCallback {

	final Audio618862 outer;
	final AudioItem item;

	Audio482337$17(Audio618862 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// waiting dialog
		outer.removeDialog(3);
		Audio618862.endTrackInfoLookup(outer);
		outer.trackInfoTitle = item.title;
		// A null ti blanks artist, album and year instead of keeping the previous track's values.
		if (ti != null) {
			outer.trackInfoArtist = ti.artist;
			outer.trackInfoAlbum = ti.album;
			outer.trackInfoYear = ti.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio618862.scrollTrackInfoToTop(outer);
		// Set before discardTrackInfoDialog runs.
		outer.showingTrackInfo = true;
		Audio618862.discardTrackInfoDialog(outer);
		// track info dialog
		outer.showDialog(2);
	}
}
