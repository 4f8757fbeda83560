/*
 * Holds key strings and server endpoint URLs shared across the app. The base URL is settled once
 * at class initialization. It starts from a default, switches to a debug host when PrintLogUtils
 * reports printing enabled, and finally takes the ad10.baseUrl system property if set. Every
 * endpoint is built by concatenating onto that result. The static block must stay above them,
 * because Java initializes statics in text order and earlier endpoints would capture the
 * unadjusted default.
 */
package com.draronex.common;

import com.draronex.utils.PrintLogUtils;

public class Constants {

    /**
     * Reads the logging switch on each call, but the static block calls it only once. The host
     * choice is therefore fixed at class load, and later changes to the switch do not move the
     * URLs.
     */
    public static boolean isDebug() {
        return PrintLogUtils.getInstance().isPrint();
    }


    public static final String key_hardware = "ble_obd.bin";

    public static final String key_save_Locale = "key_save_Locale";//保存语言

    public static final String key_setting_unit = "key_setting_unit";
    public final static String key_open_location = "key_open_location";
    public static final String key_curr_mac_fframes = "key_curr_mac_fframes";
    public static final String key_cache_run_avgfuel = "key_cache_run_avgfuel";//保存平均油耗
    public static final String key_cache_run_avgfuel_time = "key_cache_run_avgfuel_time";
    public static final String key_cache_totalDistance = "key_cache_totalDistance";

    public static final String key_curr_mac = "key_curr_mac";//当前使用的连接
    public static final String key_last_mac = "key_last_mac";//上次连接的MAC

    private static String baseUrl = "https://api.vendor.example";

    static {
        if (isDebug()) {
            baseUrl = "http://203.0.113.40:6532";
        }
        baseUrl = System.getProperty("ad10.baseUrl", baseUrl);// -Dad10.baseUrl points every URL below elsewhere
    }

    /**
     * Captured after the static block, so it equals the final baseUrl, and the five feedback
     * endpoints below follow it.
     */
    private static final String feedbackUrl = baseUrl;// 建议接口

    public static final String app_upgrade = baseUrl + "/ad10_foreign.txt";
    public static final String app_upgrade_foreign = baseUrl + "/ad10.txt";
    public static final String getOssDirectParam = baseUrl + "/login/getOssDirectParam";
    public static final String logcat_upload = baseUrl + "/feedback/upload";
    public static final String travel_upload = baseUrl + "/trip/add";
    public static final String travel_month = baseUrl + "/trip/getMonth";
    public static final String travel_dataPerMonth = baseUrl + "/trip/getDataByMonth";
    public static final String travel_getMonthStatistics = baseUrl + "/trip/getMonthStatistics";
    public static final String Login = baseUrl + "/user/login";
    public static final String GETCODE = baseUrl + "/user/sendSmsCode";
    public static final String feedback = baseUrl + "/feedback/add";
    public static final String feedbackSubmit = feedbackUrl + "/advancer/submit";
    public static final String feedbackReply = feedbackUrl + "/advancer/reply";
    public static final String feedbackResolve = feedbackUrl + "/advancer/resolve";
    public static final String feedbackGet = feedbackUrl + "/advancer/get";
    public static final String feedbackGetreply = feedbackUrl + "/advancer/getreply";
    public static final String Register = baseUrl + "/user";
    public static final String resetPsw = baseUrl + "/user/resetPsw";
    /**
     * Constants ending in a slash are prefixes, so anything appended becomes the next path
     * segment.
     */
    public static final String verifyEmail = baseUrl + "/user/verifyEmail/";
    public static final String ifexistEmail = baseUrl + "/user/ifexistEmail";
    public static final String getcars = baseUrl + "/car/searchByUserId/";
    public static final String updateCarStandard = baseUrl + "/car/updateCarStandard";
    public static final String scanVin = baseUrl + "/car/scanVin/";
    /**
     * delCar and updateCar hold identical strings, so callers must tell the two operations apart
     * by something other than the URL.
     */
    public static final String delCar = baseUrl + "/car/";
    public static final String updateCar = baseUrl + "/car/";
    public static final String addCar = baseUrl + "/car";
    public static final String manualCar = baseUrl + "/car/manual";//手动添加车辆
    public static final String getTop = baseUrl + "/consume/getTop";
    public static final String AddRecordsFuel = baseUrl + "/consume/";
    public static final String faultgetTop = baseUrl + "/fault/getTop";
    public static final String Addfault = baseUrl + "/fault/";
    public static final String performanTop = baseUrl + "/performan/getTop";
    public static final String AddPerforman = baseUrl + "/performan/";
    public static final String app_log = baseUrl + "/oper";
}
