/*
 * Shows dialog 2 without any looked-up info: title and description come from the item, artist,
 * album, year and shoutcast are blanked, after closing dialog 3.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482368$18 implements Runnable
{
	Audio482368$18(Audio618862 audio, AudioItem audioitem)
	{
		this.audio = audio;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio618862.endTrackInfoLookup(audio);
		Audio618862.discardTrackInfoDialog(audio);
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio618862.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio618862 audio;
	final AudioItem audioItem;
}
