/*
 * Static accessors over app-private SharedPreferences files. "config" holds the MAC, the tip state
 * and the log-file creation time. A file named userProtoList holds a JSON integer list of
 * protocols, most recent first. "privacy_policy" holds the agreement flag. Each call fetches the
 * preferences again from the MainApplication instance.
 */
package com.draronex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.draronex.ad10.MainApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedUtils {
    private static final String userProtoList = "userProtoList";
    private static final String FileName = "config";

    public static String getMac() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        // Null when no MAC has been stored.
        return preferences.getString("MAC", null);
    }

    public static void setTempMAC(String value) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("MAC", value);
        editor.apply();
    }

    public static String getTipState() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        return preferences.getString("tip_state", "");
    }

    public static void setTipState(String value) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("tip_state", value);
        editor.apply();
    }


    /**
     * @des: 获取最近连接协议列表
     */
    public static List<Integer> getUserProtoList() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(userProtoList, Context.MODE_PRIVATE);
        // The default "[0]" means that before any save the list holds a single 0, so the first
        // addUserProto(4) stores [4, 0].
        String s = preferences.getString(userProtoList, "[0]");
        Type type = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> st = new Gson().fromJson(s, type);
        // A stored "null" parses to null, which is replaced by an empty list.
        return (st == null) ? new ArrayList<>() : st;
    }

    /**
     * @des: 添加一个协议到首位
     */
    public static void addUserProto(int proto) {
        List<Integer> userProtoLi = getUserProtoList();

        if (userProtoLi.contains(proto)) {
            // indexOf gives a position, so remove(int) deletes that entry. Passing proto directly
            // would also pick the int overload and treat it as an index. E.g. [3, 5, 7] plus 5
            // becomes [3, 7], then [5, 3, 7].
            userProtoLi.remove(userProtoLi.indexOf(proto));
            userProtoLi.add(0, proto);
        } else {
            // New values go in front with no size cap, so the list grows by one for each new
            // protocol.
            userProtoLi.add(0, proto);
        }

        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(userProtoList, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(userProtoList, new Gson().toJson(userProtoLi));
        editor.apply();
    }

    public static void setLogCreateTime(Long data) {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("logFileCreate", data);
        editor.apply();

    }

    public static Long getLogCreateTime() {
        SharedPreferences preferences = MainApplication.getInstance().getSharedPreferences(FileName, Context.MODE_PRIVATE);
        // With nothing stored, the current time is returned, so the value differs on each call
        // until one is set.
        return preferences.getLong("logFileCreate", System.currentTimeMillis());
    }


    private static final String SETTING_AGREED = "agreed";
    private static final String PRIVACY_POLICY = "privacy_policy";
    
    public static boolean isAgree() {
        SharedPreferences spf = MainApplication.getInstance().getSharedPreferences(PRIVACY_POLICY, Context.MODE_PRIVATE);
        return spf.getBoolean(SETTING_AGREED, false);
    }
    
    public static void setAgree(boolean bValue) {
        SharedPreferences spf = MainApplication.getInstance().getSharedPreferences(PRIVACY_POLICY, Context.MODE_PRIVATE);
        // commit writes synchronously and blocks until done, unlike the apply calls above, which
        // write in the background.
        spf.edit().putBoolean(SETTING_AGREED, bValue).commit();
    }
}
