/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482343$19 implements Runnable {

	final Audio618862 audio;

	Audio482343$19(Audio618862 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
