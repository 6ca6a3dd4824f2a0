/*
 * Forwards a finished download for one item to Audio618862.onTrackInfoDownloaded, and stores the
 * URL as lastBadHtml when onStatus reports code -3 or -1.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482343$16 implements Downloader.DownloadListener {

	final AudioItem item;
	final Audio618862 audio;

	Audio482343$16(Audio618862 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onComplete(final DownloadResult result) {
		Audio618862.onTrackInfoDownloaded(audio, item, result);
	}

	@Override
	public final void onStatus(final String url, final int code) {
		if (code == -3 || code == -1) {
			audio.lastBadHtml = url;
		}
	}
}
