/*
 * Translates language codes, such as those LanguageUtils returns, into Locale objects.
 */
package com.draronex.common;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Maps the page's language codes to a Locale; an unknown code gives English.
     */
    public static Locale getLocale(String code) {
        // Upper-cased with the root locale so "tw" matches "TW" whatever the device language; e.g.
        // "tw" gives zh_TW. A null code throws NullPointerException.
        switch (code.toUpperCase(Locale.ROOT)) {
            case "CN":
            case "ZH":
                return Locale.SIMPLIFIED_CHINESE;
            case "TW":
                return Locale.TRADITIONAL_CHINESE;
            case "DE":
                return Locale.GERMANY;
            case "ES":
                return new Locale("es", "ES");
            case "FR":
                return Locale.FRANCE;
            case "IT":
                return Locale.ITALY;
            case "PL":
                return new Locale("pl", "PL");
            case "RU":
                return new Locale("ru", "RU");
            // Arabic is returned by language alone, with no country.
            case "AR":
                return new Locale("ar");
            case "KO":
            case "KR":
                return Locale.KOREA;
            case "JA":
            case "JP":
                return Locale.JAPAN;
            case "PT":
                return new Locale("pt", "PT");
            case "FI":
                return new Locale("fi", "FI");
            case "VN":
            case "VI":
                return new Locale("vi", "VN");
            // Any other code, e.g. "NL" or "EN", ends here and gives en_US.
            default:
                return Locale.US;
        }
    }
}
