package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng's UMConfigure: no analytics service here; init only notes the app key and
 * channel in the log.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init " + appKey + " channel " + channel);
    }

    /** Umeng's own debug log; this stand-in has none to switch. */
    public static void setLogEnabled(boolean enabled) {
    }
}
