/*
 * Bridges web-side requests to three device features: the camera flash, a notch-screen check and
 * keeping the screen on. execute reads the first argument as a JSON object and dispatches on its
 * "func" code. Each handler writes its outcome back through the result helpers inherited from
 * BaseMessage. The flash path first checks the camera permission at runtime and only then reaches
 * operflash, which drives the shared FlashUtils instance.
 */
package com.draronex.msg;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.draronex.ad10.R;
import com.draronex.common.FlashUtils;
import com.draronex.common.NotchScreenUtil;
import com.draronex.model.BaseModel;
import com.draronex.utils.JumpPermissionManagement;
import com.yanzhenjie.permission.AndPermission;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class HardwareMessage extends BaseMessage {

    private static final String api_lh = "02";
    private static final String api_keepScreenON = "03";

    FlashUtils flash = null;

    public HardwareMessage() {
        // The flash helper is obtained once per message object, so every switchFlash call on this
        // object drives the same FlashUtils instance.
        flash = FlashUtils.getInstance();
    }

    @Override
    public void execute(CordovaArgs args) {
        String func = null;
        JSONObject jsonObjData = null;
        try {
            // Expects a payload such as {"func":"03","data":true}; a missing "func", or a missing
            // or non-boolean "data" for codes 01 and 03, throws JSONException and ends in
            // setResultError.
            jsonObjData = args.getJSONObject(0);
            func = jsonObjData.getString("func");
            // A "func" value other than 01, 02 or 03 matches no branch, so no result is written
            // for it.
            if (func.equals("01")) {
                boolean data = jsonObjData.getBoolean("data");
                switchFlash(data);
            } else if (func.equals("02")) {
                reportNotch();
            }else if (func.equals("03")) {
                boolean data = jsonObjData.getBoolean("data");
                keepScreenON(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setResultError();
        }
    }

    /**
     * 保持屏幕常亮
     * To keep the screen on
     * @param isKeep 是否保持常亮
     */
    public void keepScreenON(boolean isKeep) {
        // The window flag only affects this activity's window, so the screen may still turn off
        // once another window takes the foreground.
        if (isKeep) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The result is reported for both true and false, since adding or clearing the flag has no
        // failure case here.
        setResult();
    }

    private void reportNotch() {
        BaseModel result = getBase();
        boolean  isNotchScreen = NotchScreenUtil.hasNotchInScreen(activity);
        result.code = 0;
        // Reports data 12 when NotchScreenUtil detects a notch and 0 otherwise; code is 0 in both
        // cases.
        if (isNotchScreen) {
            result.data = 12;
        } else {
            result.data = 0;
        }
        setResult(result);
    }

    private void switchFlash(boolean data) {
        //请求相机权限
        String[] permissiones = {Manifest.permission.CAMERA};
        // Before Android 6.0, CAMERA is granted at install time, so the runtime check and request
        // are only needed from API level M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                AndPermission.with(context).permission(permissiones)
                        .rationale((context, permissions, executor) -> executor.execute())
                        .onGranted(permissions -> {
                            operflash(data);
                        })
                        .onDenied(permissions -> {
                            Toast.makeText(context,context.getResources().getString(R.string.text_permission_denied),Toast.LENGTH_SHORT).show();
                            setBaseResult(1, getString(R.string.text_permission_denied));
                            // When the user has chosen never to be asked again, the prompt cannot
                            // reappear, so the app's settings page is opened with request code
                            // 6422.
                            if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                                JumpPermissionManagement.GoToSetting(activity,6422);
                            }
                        })
                        .start();
            }else {
                operflash(data);
            }
        } else {
            operflash(data);
        }
    }

    private void operflash(boolean data) {
        BaseModel result = getBase();
        // Turning the light on can fail, for example when the camera is unavailable, and returns
        // code 1 with a message. Turning it off always reports code 0, whatever close() does.
        if (data) {
            if(flash.open())
            {
                result.code = 0;
            }else{
                result.code = 1;
                result.msg = getString(R.string.text_open_light_error_2);
            }
        }else {
            result.code = 0;
            flash.close();
        }
        setResult(result);
    }

    @Override
    public void Init(CallbackContext mcallbackContext) {

    }
}
