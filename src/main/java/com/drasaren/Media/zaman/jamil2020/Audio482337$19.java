/*
 * Runs when no track info could be obtained: it removes dialog 3 from the outer object and shows
 * the unable_to_get_track_info message as a long toast.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482337$19 implements Runnable {

	final Audio618862 outer;

	Audio482337$19(Audio618862 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// waiting dialog
		this.outer.removeDialog(3);
		Toast.makeText(outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
