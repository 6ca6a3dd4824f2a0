/*
 * Removes the activity's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio479588$19 implements Runnable {
    final Audio618862 activity;

    Audio479588$19(Audio618862 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
