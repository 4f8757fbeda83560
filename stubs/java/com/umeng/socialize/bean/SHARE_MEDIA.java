package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's SHARE_MEDIA: a share platform and the package of its app.
 */
public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm");

    private final String packageName;

    SHARE_MEDIA(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name().toLowerCase();
    }
}
