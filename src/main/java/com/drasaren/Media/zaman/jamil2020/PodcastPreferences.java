/*
 * Reads the chosen player type from default shared preferences.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // A stored name that matches no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
