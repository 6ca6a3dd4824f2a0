/*
 * Removes dialog 3 and shows a long toast from R.string.unable_to_get_track_info, leaving all
 * track-info fields unchanged.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio479165$19 implements Runnable
{
    final Audio618862 activity;

    Audio479165$19(Audio618862 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
