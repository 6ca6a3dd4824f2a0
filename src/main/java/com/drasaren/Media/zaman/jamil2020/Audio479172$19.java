/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * Audio618862 screen.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio479172$19
        implements Runnable {
    final Audio618862 audio;

    Audio479172$19(Audio618862 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
