package com.draronex.common;

import android.text.TextUtils;

import java.util.Locale;

public class LanguageUtils {

    /**
     * The language saved under "key_save_Locale" (EN, CN, TW, ...); with none saved, the system's
     * language upper-cased, e.g. "ZH" or "EN".
     */
    public static String getLanguage() {
        String save = ACache.get(ContextHolder.getContext()).getAsString(Constants.key_save_Locale);
        if (!TextUtils.isEmpty(save)) {
            return save;
        }
        return Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
    }
}
