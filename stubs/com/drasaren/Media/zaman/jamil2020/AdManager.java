package com.drasaren.Media.zaman.jamil2020;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: it shows no ad and leaves the ad layout
 * empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBannerAd(Activity activity, LinearLayout adLayout) {
    }

    public static void handleActivityRestart() {
    }
}
