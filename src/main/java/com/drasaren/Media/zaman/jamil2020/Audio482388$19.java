/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482388$19 implements Runnable {
    final Audio618862 activity;

    Audio482388$19(Audio618862 activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
