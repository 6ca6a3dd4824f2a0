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
	public final void onStatus(String s, int i)
	{
		// The message is kept only for codes -3 and -1. Other failures leave downloadErrorMessage
		// unchanged.
		if(i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	final Audio618862 audio;
	final AudioItem audioItem;
}
