package com.drasaren.Media.zaman.jamil2020;

/**
 * Shows dialog 2 with only the item's path and name. Title, artist, album and notes are cleared.
 */
final class Audio482390$18 implements Runnable {
    final Audio482390 audio;
    final AudioItem item;

    Audio482390$18(Audio482390 paramAudio482390, AudioItem paramAudioItem) {
        this.audio = paramAudio482390;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideProgress();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackPath = this.item.path;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackNotes = "";
        this.audio.trackName = this.item.name;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
