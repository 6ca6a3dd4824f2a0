/*
 * Forwards a finished download for one item to Audio618862.onTrackInfoDownloaded, and on status
 * code -3 or -1 records the URL in the outer object's lastBadHtml.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482337$16 implements Downloader.DownloadListener {

	final Audio618862 outer;
	final AudioItem item;

	Audio482337$16(Audio618862 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onComplete(DownloadResult dr) { Audio618862.onTrackInfoDownloaded(outer, item, dr); }

	@Override
	public final void onStatus(String url, int code) {
		if (code == -3
			|| code == -1)
			this.outer.lastBadHtml = url;
	}
}
