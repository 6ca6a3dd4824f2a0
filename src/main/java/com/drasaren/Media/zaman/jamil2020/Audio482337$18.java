package com.drasaren.Media.zaman.jamil2020;

final class Audio482337$18 implements Runnable {

	final Audio618862 outer;
	final AudioItem item;

	Audio482337$18(Audio618862 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * The fallback when no track info is available: only title and file name are filled. Here the
	 * discardTrackInfoDialog runs before showingTrackInfo is set.
	 */
	@Override
	public final void run() {
		// waiting dialog
		this.outer.removeDialog(3);
		Audio618862.endTrackInfoLookup(this.outer);
		Audio618862.discardTrackInfoDialog(this.outer);
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		Audio618862.scrollTrackInfoToTop(this.outer);
		this.outer.showingTrackInfo = true;
		// track info dialog
		this.outer.showDialog(2);
	}
}
