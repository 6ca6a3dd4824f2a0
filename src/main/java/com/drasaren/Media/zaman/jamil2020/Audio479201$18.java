package com.drasaren.Media.zaman.jamil2020;

/**
 * Opens the same dialog as the callback, but with only the item's title and location.
 */
final class Audio479201$18 implements Runnable {
    final Audio479201 audio;

    final AudioItem item;

    Audio479201$18(Audio479201 audio479201, AudioItem audioItem) {
        audio = audio479201;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Removing dialog 3 and cancelling the timeout come first, as in the callback.
        audio.removeDialog(3);
        audio.cancelTrackInfoTimeout();
        audio.refreshControls();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoGenre = "";
        audio.trackInfoComment = "";
        audio.trackInfoLocation = item.location;
        audio.updateTrackInfo();
        audio.trackInfoDialogShown = true;
        audio.showDialog(2);
    }
}
