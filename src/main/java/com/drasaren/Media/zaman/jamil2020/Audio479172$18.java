package com.drasaren.Media.zaman.jamil2020;

/**
 * The same as the info callback with no info: only Where and Why are taken from the item, and the
 * other fields are emptied.
 */
final class Audio479172$18
        implements Runnable {
    final Audio479172 audio;
    final AudioItem item;

    Audio479172$18(Audio479172 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.finishInfoRequest();
        audio.prepareInfoDialog();
        audio.Where = item.where;
        audio.When = "";
        audio.Who = "";
        audio.What = "";
        audio.How = "";
        audio.Why = item.why;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
