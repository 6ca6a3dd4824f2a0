package com.drasaren.Media.zaman.jamil2020;

final class Audio482368$18 implements Runnable
{
	Audio482368$18(Audio482368 audio, AudioItem audioitem)
	{
		this.audio = audio;
		audioItem = audioitem;
	}

	@Override
	public final void run()
	{
		// Like the info callback, but every field except title and url is cleared.
		audio.removeDialog(3);
		Audio482368.access$5300(audio);
		// Here this runs before the fields are set, unlike the info callback.
		Audio482368.access$5500(audio);
		audio.trackTitle = audioItem.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = audioItem.url;
		Audio482368.access$5100(audio);
		audio.showTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio482368 audio;
	final AudioItem audioItem;
}
