package com.drasaren.Media.zaman.jamil2020;

/**
 * Passes Downloader results for one AudioItem back to Audio482393.
 */
final class AudioItemLoadListener
implements Downloader.DownloadListener
{
  final Audio482393 audio;
  final AudioItem item;

  AudioItemLoadListener(final Audio482393 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(final DownloadResult result)
  {
    audio.onTrackDownloaded(item, result);
  }

  @Override
  public final void onError(final String filename, final int statusCode)
  {
    // Only codes -3 and -1 record the file as unavailable. Other error codes are ignored.
    if ((statusCode == -3) || (statusCode == -1))
    {
      audio.unavailableTrackFile = filename;
    }
  }
}
