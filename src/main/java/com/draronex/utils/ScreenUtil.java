/*
 * Keeps the display width in a static field that stays 0 until init has run with an activity.
 */
package com.draronex.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtil {

    public static int screenWidth;

    /**
     * Reads the activity's display width in pixels.
     */
    public static void init(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Overwritten on every init, so it holds the width measured for the last activity passed
        // in.
        screenWidth = dm.widthPixels;
    }
}
