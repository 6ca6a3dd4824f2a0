package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482326$19 implements Runnable {
    final Audio618862 audio;

    Audio482326$19(Audio618862 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. The info fields and showingTrackInfo are left
        // unchanged.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
