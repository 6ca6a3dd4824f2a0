package com.drasaren.Media.zaman.jamil2020;

final class Audio479579$16 implements Downloader.DownloadListener {
    final Audio479579 audio;
    final AudioItem item;

    Audio479579$16(
            Audio479579 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onPlaylistData(final DownloadResult result) {
        audio.replacePlaylist(item, result);
    }

    @Override
    public final void onLoadFailure(final String reason, final int responseCode) {
        // The reason is kept only for these two codes. Other failures leave lastErrorMessage
        // unchanged.
        if ((responseCode == -3)
            || (responseCode == -1)) {
            audio.lastErrorMessage = reason;
        }
    }
}
