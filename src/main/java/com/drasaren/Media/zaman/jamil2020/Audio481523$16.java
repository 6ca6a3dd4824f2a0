/*
 * Download listener bound to one Audio618862 and AudioItem: status codes -3 and -1 record the URL
 * in lastBadHtml, and completion hands the result, with both, to
 * Audio618862.onTrackInfoDownloaded.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio481523$16 implements Downloader.DownloadListener {
	final Audio618862 audio;
	final AudioItem item;

	Audio481523$16(Audio618862 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onStatus(String url, int code) {
		if (code == -3 || 
			code == -1) {
			audio.lastBadHtml = url;			
		}
	}

	@Override
	public final void onComplete(DownloadResult downloadResult) {
		Audio618862.onTrackInfoDownloaded(audio, item, downloadResult);
	}

}
