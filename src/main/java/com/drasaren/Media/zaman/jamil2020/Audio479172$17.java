package com.drasaren.Media.zaman.jamil2020;

/**
 * A null info still opens dialog 2. When, Who and What are cleared to empty strings, while Where
 * and Why always come from the item.
 */
final class Audio479172$17
        implements InfoListener {
    final Audio479172 audio;
    final AudioItem item;

    Audio479172$17(Audio479172 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.finishInfoRequest();
        audio.Where = item.where;
        if (info != null) {
            audio.When = info.when;
            audio.Who = info.who;
            audio.What = info.what;
        } else {
            audio.When = "";
            audio.Who = "";
            audio.What = "";
        }
        audio.How = "";
        audio.Why = item.why;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareInfoDialog();
        audio.showDialog(2);
    }
}
