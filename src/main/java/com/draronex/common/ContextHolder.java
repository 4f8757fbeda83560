package com.draronex.common;

import android.content.Context;

/**
 * Holds the application context, set once by MainApplication.
 */
public class ContextHolder {

    static Context ApplicationContext;

    public static void init(Context context) {
        ApplicationContext = context;
    }

    public static Context getContext() {
        return ApplicationContext;
    }
}
