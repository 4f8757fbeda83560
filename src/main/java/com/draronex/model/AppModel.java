package com.draronex.model;

/**
 * The app upgrade file on the server: the newest version, its apk url, what changed, and the
 * change text per language.
 */
public class AppModel {

    private int versionCode;
    private String versionName;
    private String downloadUrl;
    private String modifyContent;

    public String EN;
    public String TW;
    public String CN;
    public String DE;
    public String ES;
    public String FR;
    public String IT;
    public String PL;
    public String RU;
    public String AR;
    public String KO;
    public String JA;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getModifyContent() {
        return modifyContent;
    }
}
