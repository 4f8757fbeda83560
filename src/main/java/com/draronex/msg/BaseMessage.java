/*
 * Abstract base for web-layer command handlers. Subclasses receive the Cordova callback through
 * Init, handle arguments in execute, and reply through the shared helpers here. Each reply is
 * serialized with Gson into a JSONObject and sent to callbackContext. It either finishes the call
 * or, with the NoClose variants, keeps it open for more results. The BaseModel wrappers carry a
 * code (0 for success), msg and data. The base also offers network and permission checks and
 * localized strings.
 */
package com.draronex.msg;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.lzy.okgo.model.Response;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.FinalizeModel;
import com.draronex.common.Utils;
import com.draronex.model.BaseModel;
import com.draronex.utils.LogUtil;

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
    private final static String TAG = "BaseMessage";
    public CallbackContext callbackContext;
    /**
     * The pool has exactly 3 threads and a queue of 3. When both are full, the submitting thread
     * runs the task itself, so work is not rejected while the pool is running.
     */
    private static BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(3);
    protected static ThreadPoolExecutor executorService = new ThreadPoolExecutor(3, 3, 1, TimeUnit.HOURS,
            queue, new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Set from the application singleton in the constructor and used for permission checks.
     */
    MainApplication context = null;
    /**
     * Nothing here assigns activity, so it must be set before the network check or any activity
     * use.
     */
    public Activity activity = null;

    public BaseMessage() {
        context = MainApplication.getInstance();
    }

    public <T> BaseModel<T> getBase() {
        return new BaseModel<T>();
    }

    public abstract void Init(CallbackContext cb);

    public abstract void execute(CordovaArgs data);

    //检测网络是否可用
    protected boolean isNetWorkAvailable() {
        // True if either mobile data or Wi-Fi is reported as enabled.
        return Utils.isMobileDataEnable(activity) || Utils.isWifiDataEnable(activity);
    }

    protected boolean checkSelfPermission(String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public <T> void setResult(T t) {
        // The value must serialize to a JSON object. Otherwise the JSONException is only printed
        // and the caller never gets a reply.
        String result = new Gson().toJson(t);
        JSONObject rt = null;
        try {
            LogUtil.d(TAG, "result1=" + result);
            rt = new JSONObject(result);
            callbackContext.success(rt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setResult(JSONObject result) {
        LogUtil.d(TAG, "result2=" + result.toString());
        callbackContext.success(result);
    }

    public void setResult(String result) {
        JSONObject rt = null;
        try {
            LogUtil.d(TAG, "result3=" + result);
            rt = new JSONObject(result);
            callbackContext.success(rt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public <T> void setResultNoClose(T t) {
        JSONObject rt = null;
        String result = new Gson().toJson(t);
        try {
            LogUtil.d(TAG, "result4=" + result);
            rt = new JSONObject(result);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, rt);
            // Keeping the callback lets the same JS call receive more results later.
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies through the given callback instead of the stored one, for calls kept open elsewhere.
     */
    public <T> void setResultNoClose(CallbackContext call, T t) {
        JSONObject rt = null;
        String result = new Gson().toJson(t);
        try {
            LogUtil.e(TAG, "result5=" + result);
            rt = new JSONObject(result);
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, rt);
            pluginResult.setKeepCallback(true);
            call.sendPluginResult(pluginResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // 将数据包装为成功结果
    protected <T> void setBaseResult(T t) {
        BaseModel<T> ret = new BaseModel<T>();
        ret.data = t;
        // Code 0 marks success; msg stays at BaseModel's default.
        ret.code = 0;
        setResult(ret);
    }

    protected void setBaseResult(int code, String msg) {
        BaseModel<String> ret = new BaseModel<String>();
        ret.msg = msg;
        ret.code = code;
        setResult(ret);
    }

    protected <T> void setBaseResult(int code, T t, String msg) {
        BaseModel<T> ret = new BaseModel<T>();
        ret.msg = msg;
        ret.data = t;
        ret.code = code;
        setResult(ret);
    }

    //获取语言资源文件
    public String getString(int messageId) {
        MainApplication context = MainApplication.getInstance();
        return context.getResources().getString(messageId);
    }

    // 解析出错  1
    public void setResultError() {
        BaseModel<String> base = getBase();
        base.code = 1;
        base.msg = getString(R.string.text_analysis_error);
        setResult(base);
    }

    //网络错误,并且返回错误信息 1
    public void setHttpError(Response<String> response) {
        BaseModel<String> base = getBase();
        base.code = 1;
        // getException must be non-null here. The timeout text is chosen only when the message
        // contains "timeout" and there was no raw HTTP response. An error status from the server
        // gets the request-error text.
        String exception = response.getException().getLocalizedMessage();
        okhttp3.Response resp = response.getRawResponse();
        if (!TextUtils.isEmpty(exception) && exception.toLowerCase().contains("timeout") && resp == null) {
            base.msg = getString(R.string.text_time_out_error);
        } else {
            base.msg = getString(R.string.text_request_error);
        }
        setResult(base);
    }

    //文本不同 传入不同的信息
    public void setHttpError(Response<String> response, String timeoutMsg, String errormsg) {
        // Requires a non-null exception; "timeout" in its message, in any case, picks timeoutMsg.
        BaseModel<String> base = getBase();
        base.code = 1;
        String exception = response.getException().getLocalizedMessage();
        if (!TextUtils.isEmpty(exception) && exception.toLowerCase().contains("timeout")) {
            base.msg = timeoutMsg;
        } else {
            base.msg = errormsg;
        }
        setResult(base);
    }

    //返回成功结果
    public void setResult() {
        BaseModel<String> base = getBase();
        base.code = 0;
        base.msg = "";
        setResult(base);
    }
}
