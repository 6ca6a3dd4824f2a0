/*
 * Removes dialog 3 and shows a long toast; unlike the other runnable, it leaves the track info
 * fields unchanged.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio481523$19 implements Runnable {
	final Audio618862 audio;

	Audio481523$19(Audio618862 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}
