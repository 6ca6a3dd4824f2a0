package com.drasaren.Media.zaman.jamil2020;

final class Audio479165$17 implements TrackInfoListener
{
    final Audio479165 activity;
    final AudioItem item;

    Audio479165$17(Audio479165 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. Missing info becomes empty strings, so the track fields are
     * never null afterwards.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio479165.access$5300(activity);
        activity.trackTitle = item.title;
        if (info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        }
        else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio479165.access$5100(activity);
        // Set before access$5500 runs, so that call already sees the info as downloaded.
        activity.downloadedTrackInfo = true;
        Audio479165.access$5500(activity);
        activity.showDialog(2);
    }
}
