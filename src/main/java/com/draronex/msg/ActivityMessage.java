/*
 * Handles screen commands from the web layer. Func "01" sets the orientation from an int code (0
 * landscape, 1 portrait, 2 user rotation), and "02" ends the process. Init keeps the callback so
 * that setOrientation can reply success, and a bad argument replies with the parse-error result.
 */
package com.draronex.msg;

import android.content.pm.ActivityInfo;

import com.draronex.ad10.MainActivity;
import com.draronex.ad10.MainApplication;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMessage extends BaseMessage {

    @Override
    public void Init(CallbackContext cb) {
        callbackContext = cb;
    }

    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject data = args.getJSONObject(0);
            String func = data.getString("func");

            if (func.equals("01")) {
                setOrientation(data.getInt("data"));
            } else if (func.equals("02")) {
                exitApp();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    private void fun_03() {
    }

    private void exitApp() {
        // The process ends immediately and no reply is sent to the callback.
        System.exit(0);
    }

    private void setOrientation(int orientation) {
        // Landscape and portrait are requested only when they are not already current. Success is
        // still replied in every case, including unknown codes.
        int current = activity.getRequestedOrientation();
        //转横屏
        if (orientation == 0) {
            if (current != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                // This flag on MainApplication is kept in step with the requested orientation so
                // other code can read it.
                MainApplication.IsLandscape = true;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                // System UI flags must be changed on the UI thread. The portrait branch sets them
                // back to 0.
                activity.runOnUiThread(() -> {
                    ((MainActivity) activity).appView.getView().setSystemUiVisibility(4871);
                });
            }
            //转竖屏
        } else if (orientation == 1) {
            if (current != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                MainApplication.IsLandscape = false;
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                activity.runOnUiThread(() -> {
                    ((MainActivity) activity).appView.getView().setSystemUiVisibility(0);
                });
            }
            //设备自动旋转
        } else if (orientation == 2) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        setResult();
    }
}
