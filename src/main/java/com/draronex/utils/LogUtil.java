/*
 * Each of the three wrappers asks PrintLogUtils on every call and forwards to the matching Log
 * level only when printing is on; otherwise the message is dropped without a trace.
 */
package com.draronex.utils;

import android.util.Log;

/**
 * Writes to android.util.Log while the PrintLogUtils switch is on.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (PrintLogUtils.getInstance().isPrint()) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (PrintLogUtils.getInstance().isPrint()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (PrintLogUtils.getInstance().isPrint()) {
            Log.e(tag, msg);
        }
    }
}
