package com.drasaren.Media.zaman.jamil2020;

import android.widget.Toast;

final class Audio482338$19 implements Runnable {

    Audio482338$19(final Audio618862 owner) {
        this$0 = owner;
    }

    @Override
    public final void run() {
        // On failure only dialog 3 is removed and a toast is shown. The info fields are left as
        // they were.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio618862 this$0;
}
