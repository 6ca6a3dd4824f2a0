/*
 * Gives the app's name, taken from the manifest's application label.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.content.Context;

/** The app's name. */
public final class AppTitles {
    private AppTitles() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameRes) {
        // An id of zero or less falls back to the label loaded through the package manager.
        return appNameRes > 0 ? context.getString(appNameRes) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
