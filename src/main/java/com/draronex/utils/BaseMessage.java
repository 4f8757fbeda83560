/*
 * Abstract base for Cordova plugin handlers. Subclasses implement Init and execute, then reply to
 * the JavaScript caller through callbackContext. Replies are mostly BaseModel objects with code 0
 * for success or 1 for error, plus msg and data. Gson turns each into JSON text, which is reparsed
 * into a JSONObject. It is then sent either with success, which ends the callback, or as a
 * kept-open PluginResult for repeated updates. A static thread pool is shared by every subclass.
 */
package com.draronex.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.FinalizeModel;
import com.draronex.model.BaseModel;

import java.text.DecimalFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage extends FinalizeModel {
    private static final String TAG = "BaseMessage";
    /**
     * setResult(T) skips sending when this is null, but the other result methods use it directly,
     * so it must be assigned before they run.
     */
    public CallbackContext callbackContext;
    /**
     * While this is null, isNetWorkAvailable reports the network as available without checking.
     */
    public Activity activity = null;
    /**
     * Shared two-decimal formatter, e.g. 3.14159 becomes "3.14" and 2 becomes "2.00".
     */
    public DecimalFormat df = new DecimalFormat("0.00");
    MainApplication context = MainApplication.getInstance();



    public abstract void execute(CordovaArgs args);

    public abstract void Init(CallbackContext callbackContext);

    public <T> BaseModel<T> getBase() {
        return new BaseModel<>();
    }

    protected boolean isNetWorkAvailable() {
        if (activity == null)
            return true;
        boolean mobileOn = com.draronex.common.Utils.isMobileDataEnable(activity);
        boolean wifiOn = com.draronex.common.Utils.isWifiDataEnable(activity);

        return (mobileOn || wifiOn);
    }

    protected boolean checkSelfPermission(String persType) {
        // Checks against the application context, so the answer is the app-wide grant state.
        return ActivityCompat.checkSelfPermission(context, persType) == PackageManager.PERMISSION_GRANTED;
    }

    public <T> void setResult(T obj) {
        
        // The JSON text must describe an object: a list such as [1,2], or a null obj serialized as
        // null, makes the JSONObject constructor throw, and nothing is sent.
        String result = new Gson().toJson(obj);
        try {
            JSONObject jsonObject = new JSONObject(result);
            // success ends the callback, so a call gets one reply here unless the NoClose variants
            // are used.
            if (callbackContext != null)
                callbackContext.success(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setResult(JSONObject jsonObject) {
        LogUtil.d(TAG, "result2=" + jsonObject.toString());
        callbackContext.success(jsonObject);

    }
    /**
     * The text must parse as a JSON object; otherwise the error is printed and no reply is sent.
     */
    public void setResult(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            callbackContext.success(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public <T> void setResultNoClose(T obj) {

        String result = new Gson().toJson(obj);

        try {
            JSONObject jsonObject = new JSONObject(result);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            // Keeping the callback open lets the same JavaScript callback receive further results,
            // e.g. several progress updates before a final reply.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Targets the given context instead of the shared field, so a handler can stream to another
     * callback.
     */
    public <T> void setResultNoClose(CallbackContext callbackContext, T obj) {

        String result = new Gson().toJson(obj);

        try {
            JSONObject jsonObject = new JSONObject(result);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param data 内部对象
     * @des: 返回标准对象
     */
    protected <T> void setBaseResult(T data) {
        BaseModel<T> base = new BaseModel<>();
        base.data = data;
        // Code 0 marks success; the error helpers below use 1.
        base.code = 0;
        setResult(base);
    }

    protected void setBaseResult(int Code, String msg) {
        BaseModel base = new BaseModel();
        base.msg = msg;
        base.code = Code;
        setResult(base);
    }

    protected <T> void setBaseResult(int Code, T data, String msg) {
        BaseModel<T> base = new BaseModel<>();
        base.msg = msg;
        base.data = data;
        base.code = Code;
        setResult(base);
    }


    // 获取字符串
    public String getString(int resId) {
        return MainApplication.getInstance().getResources().getString(resId);
    }

    public void setResultError() {
        BaseModel base = getBase();
        base.code = 1;
        base.msg = getString(R.string.text_analysis_error);
        setResult(base);
    }

    public void setHttpError(Response<String> response) {
        BaseModel base = getBase();
        base.code = 1;
        String msg1 = response.getException().getLocalizedMessage();
        okhttp3.Response rp = response.getRawResponse();
        // The timeout text is chosen when the message mentions "timeout" and no response came; a
        // server's error response gets the request error text.
        if (!TextUtils.isEmpty(msg1) && msg1.toLowerCase().contains("timeout")
                && (rp == null)) {
            base.msg = getString(R.string.text_time_out_error);
        } else {
            base.msg = getString(R.string.text_request_error);
        }
        setResult(base);
    }

    /**
     * Unlike the one-argument version, this ignores the raw response, so any message containing
     * timeout in any letter case, e.g. "Read TimeOut", picks msgtimeout.
     */
    public void setHttpError(Response<String> response, String msgtimeout, String msgerror) {
        BaseModel base = getBase();
        base.code = 1;
        String msg = response.getException().getLocalizedMessage();
        if (!TextUtils.isEmpty(msg) && msg.toLowerCase().contains("timeout")) {
            base.msg = msgtimeout;
        } else {
            base.msg = msgerror;
        }
        setResult(base);
    }

    public void setResult() {
        BaseModel base = getBase();
        base.code = 0;
        base.msg = "";
        setResult(base);
    }

    /**
     * Holds at most three waiting tasks, shared by all subclasses.
     */
    private static BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(3);
    /**
     * Core equals max, so the pool keeps three threads and the one-hour keep-alive never shrinks
     * it. With three tasks running and three queued, a seventh submission runs on the submitting
     * thread under CallerRunsPolicy.
     */
    protected static ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 3, 1, TimeUnit.HOURS, queue, new ThreadPoolExecutor.CallerRunsPolicy());


}
