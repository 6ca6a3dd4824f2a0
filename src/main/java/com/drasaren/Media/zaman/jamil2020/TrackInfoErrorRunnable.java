/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio618862 activity;

	TrackInfoErrorRunnable(Audio618862 activity) {
		this.activity = activity;
	}

	// After unable to get track info
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
