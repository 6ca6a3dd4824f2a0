/*
 * Download listener for one audio item: a finished download is passed with the item to
 * Audio618862.onTrackInfoDownloaded.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482368$16 implements Downloader.DownloadListener
{
	Audio482368$16(Audio618862 audio, AudioItem audioitem)
	{
		this.audio = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onComplete(DownloadResult downloadresult)
	{
		Audio618862.onTrackInfoDownloaded(audio, audioItem, downloadresult);
	}

	@Override
	public final void onStatus(String url, int code)
	{
		// Only status codes -3 and -1 record the URL in lastBadHtml.
		if(code == -3 || code == -1)
			audio.lastBadHtml = url;
	}

	final Audio618862 audio;
	final AudioItem audioItem;
}
