package com.drasaren.Media.zaman.jamil2020;

/**
 * Fills the track fields of Audio482390 for one item, then shows dialog 2.
 */
final class Audio482390$17 implements TrackInfoCallback {
    final Audio482390 audio;
    final AudioItem item;

    Audio482390$17(Audio482390 paramAudio482390, AudioItem paramAudioItem) {
        this.audio = paramAudio482390;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.hideProgress();
        this.audio.trackPath = this.item.path;
        if (info != null) {
            this.audio.trackTitle = info.title;
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        this.audio.trackNotes = "";
        this.audio.trackName = this.item.name;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
