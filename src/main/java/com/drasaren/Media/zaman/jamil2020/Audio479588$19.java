package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio479588$19 implements Runnable {
    final Audio618862 this$0;

    Audio479588$19(Audio618862 arg0) {
        this.this$0 = arg0;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info was unavailable. Duration 1 is
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
