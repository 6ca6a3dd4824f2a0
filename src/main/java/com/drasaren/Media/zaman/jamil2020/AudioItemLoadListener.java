package com.drasaren.Media.zaman.jamil2020;

import com.drasaren.Media.zaman.jamil2020.TrackInfoFetcher.LoadListener;

/**
 * Forwards fetch results for one item to the activity.
 */
final class AudioItemLoadListener implements LoadListener {

	final Audio479525 activity;
	final AudioItem item;

	AudioItemLoadListener(Audio479525 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	
	// After fetch
	@Override
	public final void onFetched(FetchResult result) {
		activity.onFetchedtrackInfo(item, result);
	}

	// On failed
	@Override
	public final void onFailed(String message, int error) {
		// Only codes -3 and -1 store the message on the activity. Any other code is ignored.
		switch (error) {
		case -3:
		case -1:
			activity.fetchErrorMessage = message;
			break;
		}
	}

}
