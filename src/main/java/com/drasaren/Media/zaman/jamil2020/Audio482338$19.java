/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482338$19 implements Runnable {

    Audio482338$19(final Audio618862 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio618862 activity;
}
