package com.drasaren.Media.zaman.jamil2020;

final class Audio482343$16 implements TrackLoader.LoadListener {

	final AudioItem item;
	final Audio482343 audio;

	Audio482343$16(Audio482343 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final FetchResult result) {
		Audio482343.handleFetchResult(audio, item, result);
	}

	@Override
	public final void onError(final String error, final int code) {
		// Only codes -3 and -1 record the error message. Other codes are ignored.
		if (code == -3 || code == -1) {
			audio.errorMessage = error;
		}
	}
}
