package com.drasaren.Media.zaman.jamil2020;

final class Audio479579$17 implements com.drasaren.Media.zaman.jamil2020.TrackInfoCallback {
    final Audio479579 audio;
    final AudioItem item;

    Audio479579$17(
            Audio479579 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(
            final TrackInfo trackInfo) {
        // The current download is stopped before the fields are replaced, so the new track's
        // details do not mix with the old download.
        audio.removeDialog(3);
        audio.stopDownloading();
        audio.trackUrl = item.url;
        // With no track info, artist, album and genre are cleared rather than left over from the
        // previous track. URL and title always come from the item.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackGenre = trackInfo.genre;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackTitle = item.title;
        audio.startDownloadingTrack();
        // The flag is set only after the download has been started.
        audio.downloadRequested = true;
        audio.showProgressDialog();
        audio.showDialog(2);
    }
}
