package com.umeng.socialize;

/**
 * Stand-in for Umeng's share Config: which build of a mini program a share opens (0 release,
 * 1 test, 2 preview).
 */
public class Config {
    public static int miniType = 0;

    public static void setMini() {
        miniType = 0;
    }

    public static void setMiniTest() {
        miniType = 1;
    }

    public static void setMiniPreView() {
        miniType = 2;
    }
}
