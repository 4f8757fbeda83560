/*
 * Handles "about"-screen commands from the web layer, choosing a path by the "func" key. The paths
 * are: compare the app version with the server's, start an upgrade, post feedback with device
 * details, read firmware and box versions over Bluetooth, or store the update-tip choice. Replies
 * go through BaseMessage's result helpers to callbackContext. Init stores nothing, so
 * callbackContext must be set by the caller before execute. The network and Bluetooth paths reply
 * later from their callback or worker thread.
 */
package com.draronex.msg;

import android.text.TextUtils;

import com.peldatix.obdcore.ObdNewManager;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.Constants;
import com.draronex.common.FileHelper;
import com.draronex.common.OkGoHelper;
import com.draronex.common.QueueHelper;
import com.draronex.common.SystemUtil;
import com.draronex.common.VersionUtil;
import com.draronex.model.AppModel;
import com.draronex.model.BaseModel;
import com.draronex.model.FirmwareInfo;
import com.draronex.utils.LanguageUtil;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.StringUtils;
import com.ralmezo.ad10.BluetoothHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutMessage extends BaseMessage {
    /**
     * One static worker thread, so readBoxInfo jobs from every instance run one at a time, in
     * submission order.
     */
    static ExecutorService executor = Executors.newFixedThreadPool(1);

    public AboutMessage() {
        super();
    }

    @Override
    public void Init(CallbackContext cb) {

    }

    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject data = args.getJSONObject(0);
            String func = data.getString("func");
            // A func value that matches no branch sends no reply at all.
            if (func.equals("01")) {
                String isauto = data.getString("data");
                // Data "1" marks an automatic check; any other value is treated as manual, which
                // lets checkVersion answer from the stored tip state.
                checkVersion(isauto.equals("1"));
            } else if (func.equals("02")) {
                startUpgrade(data);
            } else if (func.equals("03")) {
                JSONObject json = data.getJSONObject("data");
                postFeedback(json);
            } else if (func.equals("readBoxInfo")) {
                readBoxInfo();
            } else if (func.equals("05")) {
                String remind = data.getString("data");
                int vercode = VersionUtil.getVersionCode(context);
                String vername = VersionUtil.getVersionName(context);
                // Stored as versionName_versionCode_remind, e.g. "2.1.0_35_1"; checkVersion compares
                // against the "_1" form for the running build.
                String val = vername + "_" + vercode + "_" + remind;
                SharedUtils.setTipState(val);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            // A missing "func" or "data" key ends here with code 500 and the JSON error text.
            setBaseResult(500, e.getMessage());
        }
    }

    private enum NextTip {
        YES, NO
    }

    private void startUpgrade(JSONObject data) throws JSONException {
        // The upgrade helper is started on the UI thread, and success is replied at once without
        // waiting for it. The data argument is not read.
        MainApplication.activity.runOnUiThread(() -> MainApplication.helper.start(false));
        setResult();
    }

    /**
     * Adds the device brand, model and OS version to the caller's JSON and posts it to the
     * feedback endpoint. Without a network it replies code 1 with the network-disabled text.
     */
    private void postFeedback(JSONObject json) {
        if (!isNetWorkAvailable()) {
            BaseModel bm = getBase();
            bm.code = 1;
            bm.msg = getString(R.string.text_network_isenable);
            setResult(bm);
            return;
        }
        try {
            json.put("phonebrand", SystemUtil.getDeviceBrand());
            json.put("phonemodel", SystemUtil.getSystemModel());
            String ver = SystemUtil.getSystemVersion();
            // Example: "10" becomes "Android 10", while a value that already contains "android" in
            // any case is kept as it is.
            if (!ver.toLowerCase().contains("android")) {
                ver = "Android " + ver;
            }
            json.put("osver", ver);
        } catch (Exception ex) {
            // This does not return, so the request below is still sent.
            setBaseResult(500, ex.getMessage());
        }
        OkGoHelper helper = new OkGoHelper();
        helper.post(Constants.feedback, json, new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                String json = response.body();
                try {
                    JSONObject obj = new JSONObject(json);
                    int code = obj.getInt("code");
                    // Server code 0 maps to a plain success reply. Any other code is passed
                    // through with an empty message, and a body that cannot be parsed gives 501.
                    if (code == 0) {
                        setResult();
                    } else {
                        setBaseResult(code, "");
                    }
                } catch (Exception ex) {
                    setBaseResult(501, ex.getMessage());
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // setHttpError picks the timeout text or the general request-error text.
                setHttpError(response);
            }
        });
    }

    private void checkVersion(boolean isAuto) {

        int vercode = VersionUtil.getVersionCode(context);
        String vername = VersionUtil.getVersionName(context);
        // Example: version 2.1.0 with code 35 gives "2.1.0_35_1", which is the value func "05"
        // stores when remind is "1".
        String val = vername + "_" + vercode + "_1";
        // For a manual check where the stored tip matches this exact build, it replies code 1 at
        // once with the local version in both the local and server fields. No request is made.
        if (!isAuto && SharedUtils.getTipState().equals(val)) {
            BaseModel bm = new BaseModel();
            bm.code = 1;
            Map<String, Object> o = new HashMap<>();
            o.put("Code", vercode);
            o.put("VName", vername);
            o.put("SCode", vercode);
            o.put("SVName", vername);
            bm.data = o;
            setResult(bm);
            return;
        }

        // With no network, it replies 406 and again reports the local version as the server
        // version.
        if (!isNetWorkAvailable()) {
            BaseModel bm = getBase();
            bm.code = 406;
            bm.msg = getString(R.string.text_network_isenable);
            Map<String, Object> o = new HashMap<>();
            o.put("Code", vercode);
            o.put("VName", vername);
            o.put("SCode", vercode);
            o.put("SVName", vername);
            bm.data = o;
            setResult(bm);
        } else {

            OkGoHelper helper = new OkGoHelper();
            // The domestic URL is used only on a China device whose saved locale is unset (per
            // StringUtils.isNull) or "CN". Example: a China device with "EN" saved gets the
            // foreign URL, and so does any device outside China.
            String savedLocale = ACache.get(context).getAsString("key_save_Locale");
            String url = Constants.app_upgrade;
            if (LanguageUtil.isChina()) {
                if (!StringUtils.isNull(savedLocale)) {
                    if (!savedLocale.equals("CN")) {
                        url = Constants.app_upgrade_foreign;
                    }
                }
            } else {
                url = Constants.app_upgrade_foreign;
            }
            helper.get(url, new StringCallback() {
                @Override
                public void onSuccess(Response<String> response) {
                    // The local version is always included; the server version and the
                    // per-language texts are added only when the body parses.
                    Map<String, Object> o = new HashMap<>();
                    o.put("Code", vercode);
                    o.put("VName", vername);
                    try {
                        String json = response.body();
                        if (!TextUtils.isEmpty(json)) {
                            // An empty or unparseable body falls back to the local version as the
                            // server version. The reply is code 0 either way.
                            AppModel model = new Gson().fromJson(json, AppModel.class);
                            o.put("SCode", model.getVersionCode());
                            o.put("SVName", model.getVersionName());
                            o.put("ModifyContent", model.getModifyContent());
                            o.put("EN", model.EN);
                            o.put("TW", model.TW);
                            o.put("CN", model.CN);
                            o.put("DE", model.DE);
                            o.put("ES", model.ES);
                            o.put("FR", model.FR);
                            o.put("IT", model.IT);
                            o.put("PL", model.PL);
                            o.put("RU", model.RU);
                            o.put("AR", model.AR);
                            o.put("KO", model.KO);
                            o.put("JA", model.JA);
                        } else {
                            o.put("SCode", vercode);
                            o.put("SVName", vername);
                        }
                    } catch (Exception ex) {
                        o.put("SCode", vercode);
                        o.put("SVName", vername);
                    }
                    setBaseResult(o);
                }

                // Any request failure gives 501 with the timeout text, whatever the actual cause.
                @Override
                public void onError(Response<String> response) {
                    super.onError(response);

                    BaseModel bm = getBase();
                    bm.code = 501;
                    bm.msg = getString(R.string.text_time_out_error);
                    Map<String, Object> o = new HashMap<>();
                    o.put("Code", vercode);
                    o.put("VName", vername);
                    o.put("SCode", vercode);
                    o.put("SVName", vername);
                    bm.data = o;
                    setResult(bm);
                }
            });
        }
    }

    private void readBoxInfo() {
        // When Bluetooth is not connected, it replies code 1 with the bluetooth-not-found text and
        // starts no work.
        if (BluetoothHelper.getInstance().isConnect()) {
            // The reply is sent from the worker thread, not from the thread that called execute.
            executor.submit(() -> {
                FirmwareInfo info = new FirmwareInfo();
                // The version cached on the application is tried first. Only when it is empty is
                // the bundled ble_obd.bin copied out and read. Group 1 of verPattern is kept, and
                // no match leaves the field empty.
                info.setBinFileVersion(MainApplication.getInstance().binFileVersion);
                if (TextUtils.isEmpty(info.getBinFileVersion())) {
                    FileHelper fileHelper = new FileHelper(MainApplication.getInstance());
                    String filepath = fileHelper.copyDataFile("ble_obd.bin");
                    File file = new File(filepath);
                    String tmp = ObdNewManager.getInstance().readBinFileVersion(file.getAbsolutePath());
                    Matcher m = QueueHelper.getInstance().verPattern.matcher(tmp);
                    if (m.find()) {
                        info.setBinFileVersion(m.group(1));
                    }
                }
                // The same fallback applies to the box version: the cached strVersion is used
                // first, then the version asked from the box, filtered through verPattern.
                info.setBoxVersion(MainApplication.getInstance().boxInfo.strVersion);
                if (TextUtils.isEmpty(info.getBoxVersion())) {
                    ObdNewManager.BoxInfo boxInfo = ObdNewManager.getInstance().getBoxInfo();
                    Matcher m = QueueHelper.getInstance().verPattern.matcher(boxInfo.strVersion);
                    if (m.find()) {
                        info.setBoxVersion(m.group(1));
                    }
                }

                // If either version is empty, the reply is code 1 with the partial info. If both
                // are present, it is code 0.
                if (TextUtils.isEmpty(info.getBoxVersion()) || TextUtils.isEmpty(info.getBinFileVersion())) {
                    setBaseResult(1, info, "");
                } else {
                    setBaseResult(info);
                }
                // Returning a value makes the lambda a Callable, so any exception thrown above is
                // caught in the returned Future. That Future is dropped, so in that case no reply
                // is sent.
                return "";
            });
        } else {
            setBaseResult(1, getString(R.string.text_bluetooth_notfind));
        }
    }

}
