/*
 * A lazily created singleton holding one flag copied from BuildConfig.DEBUG when it is built;
 * isPrint returns that same value for the life of the process.
 */
package com.draronex.utils;

import com.draronex.ad10.BuildConfig;

/**
 * The debug print switch: on only in debug builds.
 */
public class PrintLogUtils {

    private static PrintLogUtils mInstance;
    private final boolean isPrint = BuildConfig.DEBUG;

    private PrintLogUtils() {
    }

    /**
     * Synchronized so two first callers cannot each build an instance.
     */
    public static synchronized PrintLogUtils getInstance() {
        if (mInstance == null) {
            mInstance = new PrintLogUtils();
        }
        return mInstance;
    }

    public boolean isPrint() {
        return isPrint;
    }
}
