package com.drasaren.Media.zaman.jamil2020;

final class Audio479165$18 implements Runnable
{
    final Audio479165 activity;
    final AudioItem item;

    Audio479165$18(Audio479165 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback when no info is available: fills the same fields as a successful lookup, with
     * blanks apart from title and description, and still shows dialog 2.
     */
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio479165.access$5300(activity);
        Audio479165.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audio479165.access$5100(activity);
        activity.downloadedTrackInfo = true;
        activity.showDialog(2);
    }
}
