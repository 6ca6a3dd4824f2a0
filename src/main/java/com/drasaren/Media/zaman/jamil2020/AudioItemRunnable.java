package com.drasaren.Media.zaman.jamil2020;

final class AudioItemRunnable
implements Runnable
{
  final Audio482393 audio;
  final AudioItem item;

  AudioItemRunnable(final Audio482393 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  /**
   * Used when no track info is available. Here refreshTrackInfo runs before the fields are updated
   * and before trackInfoReady is set.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.stopDownloadProgress();
    audio.refreshTrackInfo();
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackGenre = "";
    audio.trackComment = "";
    audio.trackLocation = item.location;
    audio.updateTrackTitle();
    audio.trackInfoReady = true;
    audio.showDialog(2);
  }
}
