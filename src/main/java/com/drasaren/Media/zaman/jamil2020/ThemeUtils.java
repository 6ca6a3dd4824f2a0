package com.drasaren.Media.zaman.jamil2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Colours and resources of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource an attribute of the theme refers to, 0 when none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The primary colour of a theme. */
    public static int getThemeColor(Context context, int theme) {
        TypedArray values = context.obtainStyledAttributes(theme, new int[]{R.attr.colorPrimary});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour of an indicator that is off: halfway between the icon colour and the theme's. */
    public static int pickAccentColor(int themeColor, int iconColor) {
        return Color.argb(Color.alpha(iconColor),
                (Color.red(themeColor) + Color.red(iconColor)) / 2,
                (Color.green(themeColor) + Color.green(iconColor)) / 2,
                (Color.blue(themeColor) + Color.blue(iconColor)) / 2);
    }
}
