/*
 * Passes a finished track-info download for one AudioItem to Audio618862.onTrackInfoDownloaded and
 * records the URL reported with certain status codes on the activity.
 */
package com.drasaren.Media.zaman.jamil2020;

final class Audio479165$16 implements Downloader.DownloadListener
{
    final Audio618862 activity;
    final AudioItem item;

    Audio479165$16(Audio618862 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onComplete(DownloadResult result)
    {
        Audio618862.onTrackInfoDownloaded(activity, item, result);
    }

    @Override
    public final void onStatus(String url, int code)
    {
        // Only codes -3 and -1 overwrite lastBadHtml; any other code leaves the earlier value in
        // place.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = url;
        }
    }
}
