package com.drasaren.Media.zaman.jamil2020;

final class AudioTrackInfoCallback
implements TrackInfoCallback
{
  final Audio482393 audio;
  final AudioItem item;

  AudioTrackInfoCallback(final Audio482393 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Without track info, artist, album and genre are cleared, so values from the previous track do
   * not remain. All fields are set before trackInfoReady and refreshTrackInfo.
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.stopDownloadProgress();
    audio.trackTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackGenre = trackInfo.genre;
    }
    else
    {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackGenre = "";
    }
    audio.trackComment = "";
    audio.trackLocation = item.location;
    audio.updateTrackTitle();
    audio.trackInfoReady = true;
    audio.refreshTrackInfo();
    audio.showDialog(2);
  }
}
