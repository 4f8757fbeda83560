package com.draronex.utils;

import java.util.Locale;

public class LanguageUtil {

    /**
     * True when the system locale is mainland Chinese (zh_CN).
     */
    public static boolean isChina() {
        Locale locale = Locale.getDefault();
        return "zh".equals(locale.getLanguage()) && "CN".equals(locale.getCountry());
    }
}
