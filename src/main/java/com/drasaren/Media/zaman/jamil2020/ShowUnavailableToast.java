/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as context.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class ShowUnavailableToast implements Runnable {
    final Audio618862 activity;

    ShowUnavailableToast(Audio618862 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
