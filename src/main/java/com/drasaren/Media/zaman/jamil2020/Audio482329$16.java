/*
 * Download listener bound to one activity and item: completion is handed to
 * Audio618862.onTrackInfoDownloaded, and status codes -1 and -3 record the URL in
 * activity.lastBadHtml.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482329$16 implements com.drasaren.Media.zaman.jamil2020.Downloader.DownloadListener
{
	final com.drasaren.Media.zaman.jamil2020.Audio618862 activity;
	final com.drasaren.Media.zaman.jamil2020.AudioItem item;

	Audio482329$16(com.drasaren.Media.zaman.jamil2020.Audio618862 activity, com.drasaren.Media.zaman.jamil2020.AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onComplete(com.drasaren.Media.zaman.jamil2020.DownloadResult result)
	{
		com.drasaren.Media.zaman.jamil2020.Audio618862.onTrackInfoDownloaded(activity, item, result);
	}

	@Override
	public final void onStatus(String url, int code)
	{
		// Code -2 and any other code are ignored, so only -1 and -3 change the activity.
		switch (code) {
			case -1:
			case -3:
				activity.lastBadHtml = url;
				return;
			case -2:
			default:
				return;
		}
	}
}
