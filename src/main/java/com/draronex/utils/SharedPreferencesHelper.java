/*
 * Stores and reads values in one private preferences file through a lazily created singleton,
 * reopening it via ContextHolder on each call. put picks the setter from the value's runtime type
 * and get picks the getter from the default's type, so a key must be read with a default of the
 * same type it was written with.
 */
package com.draronex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.draronex.common.ContextHolder;

/**
 * Typed SharedPreferences access: the type of the value (or of the default) picks the getter.
 */
public class SharedPreferencesHelper {

    private static final String FILE_NAME = "share_data";
    private static SharedPreferencesHelper mInstance;

    private SharedPreferencesHelper() {
    }

    public static synchronized SharedPreferencesHelper getInstance() {
        if (mInstance == null) {
            mInstance = new SharedPreferencesHelper();
        }
        return mInstance;
    }

    private SharedPreferences getSp() {
        return ContextHolder.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = getSp().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Anything not Boolean or Integer, e.g. a Long 5L or null, is stored as its text "5"
            // or "null" and must be read back with a String default.
            editor.putString(key, String.valueOf(value));
        }
        // apply saves asynchronously, so put returns before the file is written.
        editor.apply();
    }

    public Object get(String key, Object defaultValue) {
        SharedPreferences sp = getSp();
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        }
        // A null default also lands here and reads a string; a key stored as a boolean or int
        // makes getString throw ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }
}
