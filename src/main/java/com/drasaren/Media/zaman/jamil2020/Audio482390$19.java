/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482390$19 implements Runnable {
    final Audio618862 audio;

    Audio482390$19(Audio618862 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
