package com.drasaren.Media.zaman.jamil2020;

final class AudioItemRunnable
implements Runnable
{
  final Audio618862 audio;
  final AudioItem item;

  AudioItemRunnable(final Audio618862 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Used when no track info is available. Here discardTrackInfoDialog runs before the fields are updated
   * and before showingTrackInfo is set.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio618862.endTrackInfoLookup(audio);
    Audio618862.discardTrackInfoDialog(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio618862.scrollTrackInfoToTop(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
