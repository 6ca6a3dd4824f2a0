package com.drasaren.Media.zaman.jamil2020;

final class AudioTrackInfoCallback
implements TrackInfoCallback
{
  final Audio618862 audio;
  final AudioItem item;

  AudioTrackInfoCallback(final Audio618862 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Without track info, artist, album and year are cleared, so values from the previous track do
   * not remain. All fields are set before showingTrackInfo and discardTrackInfoDialog.
   */
  @Override
  public final void onTrackInfoLoaded(final TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    Audio618862.endTrackInfoLookup(audio);
    audio.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio618862.scrollTrackInfoToTop(audio);
    audio.showingTrackInfo = true;
    Audio618862.discardTrackInfoDialog(audio);
    audio.showDialog(2);
  }
}
