/*
 * Formats a millisecond count as minutes and zero-padded seconds, so 65000 becomes 1:05.
 */
package com.drasaren.Media.zaman.jamil2020;

import java.util.Locale;

/** Playback times as m:ss. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int milliseconds) {
        // Negative input clamps to 0:00.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
