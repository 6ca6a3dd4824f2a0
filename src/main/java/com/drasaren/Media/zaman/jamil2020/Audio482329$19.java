/*
 * Runnable that closes dialog 3 of the bound activity and shows unable_to_get_track_info as a long
 * toast, without touching track-info fields.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482329$19 implements java.lang.Runnable
{
	final com.drasaren.Media.zaman.jamil2020.Audio618862 activity;

	Audio482329$19(com.drasaren.Media.zaman.jamil2020.Audio618862 activity)
	{
		this.activity = activity;
		return;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		return;
	}
}
