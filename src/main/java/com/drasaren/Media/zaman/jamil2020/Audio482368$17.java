package com.drasaren.Media.zaman.jamil2020;

final class Audio482368$17 implements TrackInfoCallback
{
	Audio482368$17(Audio482368 audio, AudioItem audioitem)
	{
		this.audio = audio;
		audioItem = audioitem;
	}

	@Override
	public final void onInfoReady(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the gathered fields.
		audio.removeDialog(3);
		Audio482368.access$5300(audio);
		audio.trackTitle = audioItem.title;
		// Without track info, artist, album and genre become empty strings rather than keeping the
		// previous track's values.
		if(trackinfo != null)
		{
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
			audio.trackGenre = trackinfo.genre;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = audioItem.url;
		Audio482368.access$5100(audio);
		audio.showTrackInfo = true;
		Audio482368.access$5500(audio);
		audio.showDialog(2);
	}

	final Audio482368 audio;
	final AudioItem audioItem;
}
