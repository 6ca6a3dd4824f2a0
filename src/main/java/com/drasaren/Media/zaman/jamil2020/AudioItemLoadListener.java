package com.drasaren.Media.zaman.jamil2020;

import com.drasaren.Media.zaman.jamil2020.Downloader.DownloadListener;

/**
 * Forwards fetch results for one item to the activity.
 * Passes Downloader results for one AudioItem back to Audio618862.
 */
final class AudioItemLoadListener implements DownloadListener {

	final Audio618862 activity;
	final AudioItem item;

	AudioItemLoadListener(Audio618862 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	// After fetch
	@Override
	public final void onComplete(DownloadResult result) {
		Audio618862.onTrackInfoDownloaded(activity, item, result);
	}

	// On failed
	@Override
	public final void onStatus(String url, int code) {
		// Only codes -3 and -1 record the failed URL. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}

}
