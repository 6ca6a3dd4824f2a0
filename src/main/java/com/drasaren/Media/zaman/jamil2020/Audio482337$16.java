package com.drasaren.Media.zaman.jamil2020;

final class Audio482337$16 implements Downloader.DownloadListener {

	final Audio482337 outer;
	final AudioItem item;

	Audio482337$16(Audio482337 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onComplete(DownloadResult dr) { outer.onDownloadComplete(item, dr); }

	@Override
	public final void onError(String reason, int code) {
		// Only codes -3 and -1 record their reason. Other codes leave downloadErrorMessage as it
		// was.
		if (code == -3
			|| code == -1)
			this.outer.downloadErrorMessage = reason;
	}
}
