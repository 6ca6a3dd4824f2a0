/*
 * Handles a finished track info lookup by closing dialog 3, ending the lookup, filling the
 * activity's track info fields from the result and the item, and then showing dialog 2.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio482368$17 implements TrackInfoCallback
{
	Audio482368$17(Audio618862 audio, AudioItem audioitem)
	{
		this.audio = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio618862.endTrackInfoLookup(audio);
		// Title and description always come from the audio item, whatever the lookup returned; the
		// shoutcast field is always cleared.
		audio.trackInfoTitle = audioItem.title;
		// Without track info, artist, album and year become empty strings rather than keeping the
		// previous track's values.
		if(trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio618862.scrollTrackInfoToTop(audio);
		audio.showingTrackInfo = true;
		Audio618862.discardTrackInfoDialog(audio);
		audio.showDialog(2);
	}

	final Audio618862 audio;
	final AudioItem audioItem;
}
