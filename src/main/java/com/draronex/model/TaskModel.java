/*
 * Holds one pending Cordova call (its callback, command name, id and parameter) and replies to it.
 * Each reply turns a value into JSON with Gson, then into an org.json JSONObject. send finishes
 * the call with success. setResultNoClose sends OK but keeps the callback open for later results.
 * setResultError wraps a message in a code-1 BaseModel and passes it to send. All of them do
 * nothing when callbackContext is null.
 */
package com.draronex.model;

import com.google.gson.Gson;
import com.draronex.common.FinalizeModel;
import com.draronex.utils.LogUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class TaskModel extends FinalizeModel
{
    private final static String TAG = "TaskModel";

    public CallbackContext callbackContext;
    public String cmd;
    public String id;
    public Object parameter;

    public <T> void send(T t)
    {
        JSONObject rt = null;
        if (callbackContext == null)
        {
            return;
        }
        try
        {
            // Gson must produce a JSON object here: a string, number or list makes JSONObject
            // throw, and the catch then sends an error reply instead.
            String result = new Gson().toJson(t);

            LogUtil.d(TAG, "send:cmd=" + cmd + ":" + result);

            rt = new JSONObject(result);

            callbackContext.success(rt);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // The error goes to the same callback, prefixed with the command name, so the caller
            // still gets an answer.
            callbackContext.error(cmd + ":" + e.getMessage());
            LogUtil.d(TAG, "发送错误:" + cmd + ":" + e.toString());

        }
    }

    public <T> void setResultNoClose(T t)
    {
        JSONObject rt = null;

        if (callbackContext == null)
        {
            return;
        }

        try
        {
            String result = new Gson().toJson(t);

            LogUtil.d(TAG, "setResultNoClose:cmd=" + cmd + ":" + result);

            rt = new JSONObject(result);
            PluginResult pluginResult = new PluginResult(
                    PluginResult.Status.OK, rt);
            // Keeping the callback means the JS side can receive more results for this same call.
            pluginResult.setKeepCallback(true);

            callbackContext.sendPluginResult(pluginResult);

        }
        catch (Exception e)
        {
            e.printStackTrace();

            callbackContext.error(cmd + ":" + e.getMessage());

            LogUtil.d(TAG, "发送错误:" + cmd + ":" + e.toString());

        }
    }

    public void setResultError(String Msg)
    {
        LogUtil.d(TAG, "setResultNoClose:cmd=" + cmd + ":" + Msg);
        BaseModel model = new BaseModel();
        model.code = 1;
        model.msg = Msg;
        // Because this goes through send, the call is closed after the error.
        send(model);
    }

}
