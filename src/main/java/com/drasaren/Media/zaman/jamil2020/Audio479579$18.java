package com.drasaren.Media.zaman.jamil2020;

final class Audio479579$18 implements Runnable {
    final Audio479579 audio;
    final AudioItem item;

    Audio479579$18(
            Audio479579 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same sequence as the track-info callback, but with no metadata: every descriptive field
        // except the title is cleared.
        audio.removeDialog(3);
        audio.stopDownloading();
        audio.showProgressDialog();
        audio.trackUrl = item.url;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackTitle = item.title;
        // trackUrl and trackTitle must be set before this call starts the download.
        audio.startDownloadingTrack();
        audio.downloadRequested = true;
        audio.showDialog(2);
    }
}
