/*
 * Handles the settings requests from the web layer, dispatching on the "func" code of the first
 * JSON argument. It covers locale listing and switching, unit preferences, a debug-mode flag,
 * analytics events, opening a URL in WebViewActivity and launching WeChat customer-service chat.
 * Unit choices are stored as a Gson-serialized UnitModel list in ACache under KEY_UNITS. getUnits
 * creates or upgrades that list, and setUnit edits it. Language switching keeps its own ACache
 * entry, so the diagnostics library is told about a change only when the requested language
 * differs from the saved one.
 */
package com.draronex.msg;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.ad10.WebViewActivity;
import com.draronex.ad10.wxapi.WXPayEntryActivity;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.LocaleHelper;
import com.draronex.model.BaseModel;
import com.draronex.model.LanguageModel;
import com.draronex.model.UnitModel;
import com.draronex.utils.LogUtil;
import com.draronex.utils.StringUtils;
import com.draronex.utils.UMManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingMassage extends BaseMessage {

    /**
     * Cache key for the JSON array of UnitModel entries shared by getUnits and setUnit.
     */
    private static final String KEY_UNITS = "key_acache";


    @Override
    public void execute(CordovaArgs args) {
        String func = null;
        JSONObject jsonObjData = null;
        try {
            jsonObjData = args.getJSONObject(0);
            func = jsonObjData.getString("func");

            // The numbered codes and "isDebug" must match exactly, while "openUrl" and
            // "callCustomerService" are matched ignoring case.
            if (func.equals("01")) {
                listLocales();
            } else if (func.equals("02")) {
                jsonObjData = jsonObjData.getJSONObject("data");
                String Language = jsonObjData.getString("Language");
                String Country = jsonObjData.getString("Country");
                switchLanguage(Language, Country);
            } else if (func.equals("03")) {
                getUnits();
            } else if (func.equals("04")) {
                jsonObjData = jsonObjData.getJSONObject("data");
                String id = jsonObjData.getString("id");
                String unit = jsonObjData.getString("unit");
                setUnit(id, unit);
            }else if(func.equals("isDebug")){
                BaseModel baseResult = getBase();
                baseResult.code = 0;
                // Debug builds report code -1 and normal builds report 0, so the caller must treat
                // -1 here as a mode flag rather than a failure.
                if(Constants.isDebug()){//测试模式
                    baseResult.code = -1;
                }
                baseResult.msg = "";
                setResult(baseResult);
            } else if (func.equals("WCB_Statistical_Data")) {
                WCB_Statistical_Data(jsonObjData);
            } else if (func.equalsIgnoreCase("openUrl")) {
                jsonObjData = jsonObjData.getJSONObject("data");
                String url = jsonObjData.getString("openUrl");

                // Opens the given address inside the app's WebViewActivity through the "url"
                // extra; no result is written for this request.
                Intent i_web = new Intent();
                i_web.putExtra("url", url);
                i_web.setClass(activity, WebViewActivity.class);
                activity.startActivity(i_web);
            } else if (func.equalsIgnoreCase("callCustomerService")) {
                callCustomerService();
                UMManager.getInstance().markOnEvent("OnlineService", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    private void callCustomerService() {
        IWXAPI wx_api = WXAPIFactory.createWXAPI(activity, WXPayEntryActivity.WxAppId);
        // Customer-service chat needs a WeChat build whose supported API level is at least
        // SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT; older installs get code -1 and a message asking the
        // user to update WeChat.
        if (wx_api.getWXAppSupportAPI() >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) {
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = WXPayEntryActivity.WxCorpId; //企业ID
            req.url = WXPayEntryActivity.WxCustomerServiceURL; //客服URL
            // On this path the outcome is left to WeChat, and no result is written here.
            wx_api.sendReq(req);
        } else {
            BaseModel baseResult = getBase();
            baseResult.code = -1;
            baseResult.data = "";
            baseResult.msg = "请下载最新版本微信！！";
            setResult(baseResult);
        }
    }

    /**
     * Forwards an analytics event to UMManager. "data.key" is required, and a missing or null key
     * (as judged by StringUtils.isNull) silently skips the event. "other" defaults to an empty
     * string.
     */
    public void WCB_Statistical_Data(JSONObject jsonObjData) {
        LogUtil.e("HH", "WCB_Statistical_Data --> " + jsonObjData);
        try {
            JSONObject data = jsonObjData.getJSONObject("data");
            if (!data.has("key")) {
                return;
            }
            String key = data.getString("key");
            if (StringUtils.isNull(key)) {
                return;
            }
            String other = "";
            if (data.has("other")) {
                other = data.getString("other");
            }
            UMManager.getInstance().markOnEvent(key, other);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }


    /**
     * Changes the selected value of one unit entry, for example id "03" with unit "KM/H". Only the
     * first entry whose id matches is updated, and the whole list is written back to the cache. An
     * empty cache or an unknown id reports an error.
     */
    private void setUnit(String id, String unit) {
        String result = ACache.get(context).getAsString(KEY_UNITS);
        // Nothing is cached under KEY_UNITS until a list has been stored, for instance by
        // getUnits, so setUnit fails before then.
        if (result == null || TextUtils.isEmpty(result)) {
            setResultError();
            return;
        }
        try {
            Type type = new TypeToken<List<UnitModel>>() {
            }.getType();
            Gson gson = new Gson();
            List<UnitModel> list = gson.fromJson(result, type);
            for (int i = 0; i < list.size(); i++) {
                UnitModel model = list.get(i);
                // An entry whose id is null throws here; the catch below turns that into an error
                // result.
                if (model.id.equals(id)) {
                    list.get(i).value = unit;
                    ACache.get(context).put(KEY_UNITS, gson.toJson(list));
                    setResult();
                    return;
                }
            }
            setResultError();
        } catch (Exception e) {
            setResultError();
            LogUtil.d("SettingMassage", "fun_04: " + e.getMessage());
        }
    }

    private void getUnits() {
        // If nothing is cached, Gson returns null for the null string, so addAll throws. The catch
        // below then leaves the list empty, which sends it to the default branch.
        String result = ACache.get(context).getAsString(KEY_UNITS);
        List<UnitModel> list = new ArrayList<UnitModel>();
        {
            LogUtil.d("SettingMassage", "get unit data -->" + result);
            try {
                Type type = new TypeToken<List<UnitModel>>() {
                }.getType();
                Gson gson = new Gson();
                list.addAll(gson.fromJson(result, type));
            } catch (Exception ee) {
                LogUtil.d("SettingMassage", "Json Exception  -->" + ee.getMessage());
            }
        }
        // The entry count decides the path. Five entries are returned as stored. Four entries
        // means the fuel-volume unit (id 05) is missing, so it is appended and saved. Any other
        // count, including zero, gets the five default entries appended and saved.
        if (list.size() == 5) {//unit 正常
            //返回当前设置
        } else if (list.size() == 4) {//旧版本
            UnitModel model = new UnitModel();
            model.id = "05";
            // Each values pair lists the two choices, with the imperial unit first and the metric
            // one second.
            model.values = new String[]{"gal", "L"};
            list.add(model);
            //加入一个
            ACache.get(context).put(KEY_UNITS, new Gson().toJson(list));
        } else {//默认单位
            UnitModel mileunit = new UnitModel();
            mileunit.id = "01";
            mileunit.showName = getString(R.string.text_unit_len);
            mileunit.values = new String[]{"MILE", "KM"};
            list.add(mileunit);

            UnitModel temperatureunit = new UnitModel();
            temperatureunit.id = "02";
            temperatureunit.showName = getString(R.string.text_unit_temp);
            temperatureunit.values = new String[]{"℉", "℃"};
            list.add(temperatureunit);


            UnitModel spunit = new UnitModel();
            spunit.id = "03";
            spunit.showName = getString(R.string.text_unit_sp);
            spunit.values = new String[]{"MPH", "KM/H"};
            list.add(spunit);

            UnitModel pressureunit = new UnitModel();
            pressureunit.id = "04";
            pressureunit.showName = getString(R.string.text_unit_pu);
            pressureunit.values = new String[]{"PSI", "KPA"};
            list.add(pressureunit);

            // The fuel-volume entry has no showName, both here and in the four-entry upgrade
            // above.
            UnitModel oilunit = new UnitModel();
            oilunit.id = "05";
            oilunit.values = new String[]{"gal", "L"};
            list.add(oilunit);

            ACache.get(context).put(KEY_UNITS, new Gson().toJson(list));
        }
        setBaseResult(list);
    }

    /**
     * An empty language code falls back to "EN". When nothing is saved yet, the code is only
     * stored. When it differs from the saved one, it is stored and passed with the cached
     * "key_setting_unit" to ObdNewManager.changeLanguage. For example, with "EN" saved and "EN"
     * requested, the library is not called.
     */
    private void switchLanguage(String Language, String Country) {
        Resources resources = context.getResources();//获得res资源对象
        Configuration config = resources.getConfiguration();//获得设置对象
        String lan = Language;
        if (TextUtils.isEmpty(lan)) {
            lan = "EN";
        }
        Locale locale = LocaleHelper.getLocale(lan);
        //切换诊断库使用的语言
        String saveLanguage = ACache.get(activity).getAsString("key_save_Locale");
        if (TextUtils.isEmpty(saveLanguage)) {
            ACache.get(activity).put("key_save_Locale", lan);
        } else if (lan.compareTo(saveLanguage) != 0) {
            ACache.get(activity).put("key_save_Locale", lan);
            //调用语言切换接口
            ObdNewManager obdm = ObdNewManager.getInstance();
            String unit = ACache.get(context).getAsString("key_setting_unit");
            // If the diagnostics library rejects the change, the request fails before the app
            // locale is touched; otherwise the application is flagged as having changed language.
            if (!obdm.changeLanguage(activity, lan, unit)) {
                setResultError();
                return;
            } else {
                MainApplication.getInstance().setLanguageChanged(true);
            }
        }

        // Updating the configuration is skipped when the current locale already has the same
        // string form, for example "en_US" against "en_US".
        if (config.locale.toString().equals(locale.toString())) {
            setResult();
            return;
        }
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        setResult();
    }

    private void listLocales() {
        BaseModel result = getBase();
        List<LanguageModel> languageModels = new ArrayList<>();
        Locale[] languages = Locale.getAvailableLocales();
        for (Locale obj : languages) {
            // Locales with no country, such as a plain language-only locale, are left out, so each
            // entry has both a language and a country code.
            if (TextUtils.isEmpty(obj.getCountry())) {
                continue;
            }
            LanguageModel model = new LanguageModel();
            model.DisplayName = obj.getDisplayName();
            model.Language = obj.getLanguage();
            model.Country = obj.getCountry();
            model.DspCountry = obj.getDisplayCountry();
            languageModels.add(model);
        }
        result.code = 0;
        result.data = languageModels;
        // The collected list, with display name, language, country and display country for each
        // entry, is sent through setBaseResult.
        setBaseResult(languageModels);
    }

    @Override
    public void Init(CallbackContext mcallbackContext) {

    }
}
