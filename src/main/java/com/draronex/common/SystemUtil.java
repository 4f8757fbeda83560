/*
 * Static helpers for the Android app: restart schedules the app's launch activity one second ahead
 * and then kills the current process, while the other methods read the default locale language,
 * the available locales, the OS release, device model and brand, which getResult joins into one
 * labelled string.
 */
package com.draronex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draronex.ad10.MainApplication;

import java.util.Locale;

public class SystemUtil {
    /*
     *  重启应用
     */
    public static void restart() {
        Intent intent = MainApplication.getInstance().getPackageManager().getLaunchIntentForPackage(MainApplication.getInstance().getPackageName());
        // The "REBOOT" extra lets the relaunched activity tell a restart from a normal start.
        intent.putExtra("REBOOT", "reboot");
        PendingIntent restartIntent = PendingIntent.getActivity(MainApplication.getInstance(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) MainApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The alarm is held by the system, so it still fires after the process is killed on the
        // next line and launches the app again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取系统语言
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();

    }

    /**
     * 获取系统语言列表
     */
    public static Locale[] getSystemLanguageList() {
        return Locale.getAvailableLocales();

    }

    /**
     * 获取系统版本
     */
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */
    public static String getSystemModel() {
        return android.os.Build.MODEL;

    }

    /**
     * 获取手机厂商
     */
    public static String getDeviceBrand() {
        return android.os.Build.BRAND;

    }

    /*
     * 获取系统参数
     */
    public static String getResult() {
        String paramString1 = "手机厂商：" + getDeviceBrand();
        String paramString2 = "手机型号：" + getSystemModel();
        String paramString3 = "Android系统版本号：" + getSystemVersion();
        // The parts are joined with no separators, so the labels and values run together in one
        // line.
        return "系统参数：" + paramString1 + paramString2 + paramString3;
    }

}
