/*
 * Serves Cordova location-permission requests chosen by the first argument's 'func' field.
 * 'onWork' stores the current callback in MainApplication so the companion setPrepareState can
 * later push SUCCESS or FAIL updates through it. 'checkLocationPermission' replies at once with
 * the fine-location state. 'openLocationPermission' either asks for fine and coarse location or
 * opens the app's permission settings. Whenever permission is found granted, LocationUtils is
 * started with a new PermissionLocationHelper before the reply.
 */
package com.draronex.msg

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.PermissionChecker

import com.draronex.ad10.MainActivity
import com.draronex.ad10.MainApplication
import com.draronex.utils.LocationUtils
import com.draronex.utils.LogUtil
import com.yanzhenjie.permission.AndPermission

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.PluginResult
import org.json.JSONException
import org.json.JSONObject

class PermissionMessage:BaseMessage() {
    override fun Init(callbackContext: CallbackContext?) {

    }

    companion object{
        /**
         * Needs no instance: it reads the callback saved by onWork and does nothing if none is
         * stored, mapping isPrepare true to code 0 / SUCCESS and false to 1 / FAIL.
         */
        fun setPrepareState(isPrepare:Boolean) {
            val callbackPermissionOnWork:CallbackContext? = MainApplication.getCallbackPermissionOnWork()
            if(callbackPermissionOnWork!=null){
                val jsonObject = JSONObject()
                jsonObject.put("code",if(isPrepare) 0 else 1)
                jsonObject.put("data","")
                jsonObject.put("msg",if(isPrepare) "SUCCESS" else "FAIL")
                try{
                    val result = PluginResult(PluginResult.Status.OK, jsonObject)
                    // keepCallback leaves the saved callback open, so each later setPrepareState
                    // call can send another result through the same context.
                    result.keepCallback = true
                    callbackPermissionOnWork.sendPluginResult(result)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }


    override fun execute(args: CordovaArgs?) {
        if (args != null) {
            try {
                // A missing first argument or 'func' key raises JSONException, which the catch
                // turns into an error result.
                val fun_flag: String? = args.getJSONObject(0)?.getString("func")
                when (fun_flag) {
                    "onWork" -> onWork()
                    "checkLocationPermission" -> checkPermission()
                    "openLocationPermission" -> openPermission()
                    else -> setResultError()
                }
            } catch (e: JSONException) {
                setResultError()
            }
        }
    }

    private fun onWork() {
        // No result is sent here; the JavaScript side only hears back on this callback when
        // setPrepareState runs.
        MainApplication.setCallbackPermissionOnWork(callbackContext)
    }

    /**
     * Replies code 0 with data true, or code 1 with data false; only ACCESS_FINE_LOCATION is
     * checked, coarse location is not.
     */
    private fun checkPermission() {
        var code = 1
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PermissionChecker.checkSelfPermission(
                    MainActivity.getActivity() as Context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Below API M the check is skipped and code is always 0. If the check throws,
                // code stays 1.
                code = 0
            }
        }catch (e:Exception){
            LogUtil.d("PermissionMessage","checkPermission: ${e.message}")
        }

        // 请求获取定位
        if (code == 0) {
            // Location is started on every successful check, not only the first.
            initLocation()
        }
        val jsonObject = JSONObject()
        jsonObject.put("code",code)
        jsonObject.put("data",code == 0)
        jsonObject.put("msg",if(code == 0) "SUCCESS" else "FAIL")
        setResult(jsonObject)
    }

    private fun openPermission(){
        val permissions: MutableList<String> = ArrayList()
        permissions.add(ACCESS_FINE_LOCATION)
        permissions.add(ACCESS_COARSE_LOCATION)
        // One JSONObject is shared by every branch; on the settings paths it is sent empty, with
        // no code, data or msg keys.
        var jsonObject = JSONObject()
        // If either permission is already marked always denied, the user is sent to the app's
        // permission settings instead of being asked again, and the empty reply goes out at once
        // without waiting for them.
        if (AndPermission.hasAlwaysDeniedPermission(MainActivity.getActivity() as Activity,permissions)) {
            AndPermission.permissionSetting(MainActivity.getActivity() as Activity).execute()
            setResult(jsonObject)
        } else {
            AndPermission.with(MainActivity.getActivity() as Activity)
                .permission(ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION)
                .rationale { _, _, executor -> executor.execute() }
                .onGranted {
                    jsonObject.put("code",0)
                    jsonObject.put("data",true)
                    jsonObject.put("msg","SUCCESS")
                    initLocation()
                    setResult(jsonObject)
                }
                .onDenied { permission: List<String> ->
                    if (AndPermission.hasAlwaysDeniedPermission(MainActivity.getActivity() as Activity,permission)) {
                        AndPermission.permissionSetting(MainActivity.getActivity() as Activity).execute()
                        setResult(jsonObject)
                        return@onDenied
                    }
                    jsonObject.put("code",1)
                    jsonObject.put("data",false)
                    jsonObject.put("msg","FAIL")
                    setResult(jsonObject)
                }.start()
        }
    }

/**
     * 初始化定位信息
     */

    private fun initLocation() {
        // Each call gets LocationUtils through getInstance and hands it a fresh
        // PermissionLocationHelper.
        val instance: LocationUtils =
            LocationUtils.getInstance( MainActivity.getActivity() as Context)
        instance.initLocation(PermissionLocationHelper())
    }


}
