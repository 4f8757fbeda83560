/*
 * Reads the app's own version code and name from the package manager, asking for basic package
 * info under the app's own package name; a failed lookup is printed and gives a fallback value.
 */
package com.draronex.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtil {

    /**
     * Returns 0 when the package cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, so callers cannot tell a failed lookup from a stored
            // value of 0.
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns "" when the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
