/*
 * Records analytics events through MobclickAgent and sets up crash reporting, behind a lazily
 * created singleton. init runs once at startup: it configures UMConfigure with automatic page
 * collection, starts CrashReport, posts a permission-check event and finally logs AppOnCreate.
 * Every markOnEvent overload ends in the three-argument form. That form adds the user's phone, app
 * version, device details and a timestamp to the attributes before sending.
 */
package com.draronex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.gson.Gson;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.draronex.ad10.MainApplication;
import com.draronex.model.User;

import java.util.HashMap;

public class UMManager {

    public final static String APIError = "ApiError";//app接口错误
    public final static String AppOnCreate = "AppOnCreate";// 应用初始化
    public final static String Login = "Login";//登录事件
    public final static String getPhoneCode = "getPhoneCode";//发送验证码事件
    public final static String CBSRset = "CBSRset";//复位操作
    public final static String OnlineService = "OnlineService";//点击在线客服
    public final static String dataStream = "dataStream";//点击数据流
    public final static String OpenUpgradePage = "OpenUpgradePage";//记录打开升级界面
    public final static String PrivateFaultCode = "PrivateFaultCode";// 记录读取厂商故障码事件
    public final static String ClearPrivateCode = "ClearPrivateCode";// 记录清除厂商故障码
    public final static String OBDDiagnosis = "OBDDiagnosis";// 蓝牙一键诊断事件
    public final static String vehicleDiagnosis = "vehicleDiagnosis";// 蓝牙车型诊断事件

    public final static String ClearOBDCode = "ClearOBDCode";// 蓝牙清除故障码

    public final static String OpentApplet = "OpentApplet";// 打开小程序

    public final static String shareAppletSu = "shareAppletSu";//分享成功
    public final static String shareAppletCancel = "shareAppletCancel";//分享取消
    public final static String shareAppletFail = "shareAppletFail";//分享失败

    public final static String resetCar = "resetCar";//车型复位事件
    public final static String bandCar = "bandCar";//车辆认证

    public final static String vinReadFail = "vinReadFail";//读vin失败
    public final static String vinResolutionFail = "vinResolutionFail";//VIN码解析失败
    public final static String vinCheckFail = "vinCheckFail";//VIN码校验失败

    public static final String UMKEY = "UMENG_APP_KEY_PLACEHOLDER";//umeng sdk key

    private static UMManager mInstance;

    private UMManager() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized UMManager getInstance() {
        if (mInstance == null) {
            mInstance = new UMManager();
        }

        return mInstance;
    }

    /**
     * AppOnCreate is logged last, after UMConfigure.init has run, so the first event goes through
     * a configured SDK.
     */
    public void init(Context context) {

        UMConfigure.init(context, UMKEY, "DRARONEX_CHANNEL", UMConfigure.DEVICE_TYPE_PHONE, UMKEY);
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);//采用自动采集模式
        UMConfigure.setLogEnabled(false);

        CrashReport.initCrashReport(context, "BUGLY_APP_ID_PLACEHOLDER", false);

        EventBusUtils.post(new EventMessage<Object>(EventCode.EVENT_CHECK_PERMISSIONS, ""));

        markOnEvent(AppOnCreate,null,"");
    }

    //其他的
    public void markOnEvent(String event){
        // Sends only the standard attributes, with an empty other value.
        markOnEvent(event,null,"");
    }

    /**
     * A caller-supplied other value is stored under the key other.
     */
    public void markOnEvent(String event,String other){
        markOnEvent(event,null,other);
    }


    //具体事件
    public void markOnEvent(String event,HashMap<String, String> infoMap,String other) {
        // The caller's map is filled in place, so it ends up holding the added keys as well; a
        // null map is replaced by a new one. Any exception, such as the package lookup failing, is
        // printed and the event is not sent.
        try {
            if (infoMap == null) {
                infoMap = new HashMap<>();
            }
            // The phone key is present only while a user is logged in.
            if (MainApplication.getInstance().user != null) {
                infoMap.put("phone", MainApplication.getInstance().user.phone);
            }
            PackageManager manager = MainApplication.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(MainApplication.getInstance().getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info != null) {
                String verName = info.versionName;
                // A missing versionName is sent as the text null; versionCode becomes its decimal
                // string, for example 12 becomes "12".
                String versionName = verName == null ? "null" : verName;
                String versionCode = "" + info.versionCode;
                infoMap.put("app", versionName);
                infoMap.put("AppCode", versionCode);
            }
            infoMap.put("event", event);
            // times is always 1 and timeStamp is epoch milliseconds as text.
            infoMap.put("times", "1");
            infoMap.put("timeStamp", System.currentTimeMillis() + "");
            // detail is the JSON of the map as it stands here: the caller's keys plus phone, app,
            // AppCode, event, times and timeStamp, but none of the device fields or other added
            // below.
            String detail = new Gson().toJson(infoMap);
            infoMap.put("detail", detail);
            // Appending an empty string turns a null Build value into the text null.
            infoMap.put("mobileBrand", Build.BRAND + "");
            infoMap.put("mobileModel", Build.MODEL + "");
            infoMap.put("os", "android");
            infoMap.put("other", other);
            // All attributes are sent under the event name itself, using the application context.
            MobclickAgent.onEvent(MainApplication.getInstance().getApplicationContext(), event, infoMap);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
