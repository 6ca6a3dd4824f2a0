package com.drasaren.Media.zaman.jamil2020;

final class Audio482337$17 implements TrackInfoCallback {

	final Audio482337 outer;
	final AudioItem item;

	Audio482337$17(Audio482337 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// waiting dialog
		outer.removeDialog(3);
		outer.stopPlayer();
		outer.infoTitle = item.title;
		// A null ti blanks artist, album and genre instead of keeping the previous track's values.
		if (ti != null) {
			outer.infoArtist = ti.artist;
			outer.infoAlbum = ti.album;
			outer.infoGenre = ti.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		outer.updateTrackInfo();
		// Set before updateControls, so the controls reflect that info was requested.
		outer.trackInfoRequested = true;
		outer.updateControls();
		// track info dialog
		outer.showDialog(2);
	}
}
