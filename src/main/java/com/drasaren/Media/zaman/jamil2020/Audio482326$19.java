package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio482326 audio;

    TrackInfoErrorRunnable(Audio482326 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. The info fields and trackInfoDialogOpen are left
        // unchanged.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
