package com.drasaren.Media.zaman.jamil2020;

final class Audio482337$18 implements Runnable {

	final Audio482337 outer;
	final AudioItem item;

	Audio482337$18(Audio482337 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/**
	 * The fallback when no track info is available: only title and file name are filled. Here the
	 * controls update before trackInfoRequested is set.
	 */
	@Override
	public final void run() {
		// waiting dialog
		this.outer.removeDialog(3);
		this.outer.stopPlayer();
		this.outer.updateControls();
		this.outer.infoTitle = item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoFileName = item.fileName;
		this.outer.updateTrackInfo();
		this.outer.trackInfoRequested = true;
		// track info dialog
		this.outer.showDialog(2);
	}
}
