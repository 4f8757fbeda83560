package com.draronex.ad10;

public final class BuildConfig {

    /**
     * Represents the build time.
     */
    public static final String BUILD_TIME = "2024-04-17 20:57:28";

    public static final String APPLICATION_ID = "com.draronex.ad10";

    public static final boolean DEBUG = false;

    /**
    * The version code.
    */
    public static final int VERSION_CODE = 242;

    /**
    * The version name.
    */
    public static final String VERSION_NAME = "2.4.2";

    public static final String BUILD_TYPE = "release";
}
