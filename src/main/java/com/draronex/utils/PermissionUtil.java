/*
 * Collects request codes, tip texts and permission arrays for runtime permissions, and wraps
 * EasyPermissions around them. A caller checks with checkPermission and asks with
 * requestPermission, passing a tip and a request code. After a denial, permShowDialog can send the
 * user to the app's settings screen. getBlePermission builds the Bluetooth permission set for the
 * running Android version and also stores it in a shared static field.
 */
package com.draronex.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtil {
    /**
     * The request code comes back with the permission result to show which request it answers, so
     * each value here is distinct.
     */
    public static final int PERMISSION_READ_WRITE_CODE = 1;
    public static final int PERMISSION_CAMERA_CODE = 2;
    public static final int PERMISSION_RECORD_CODE = 3;
    public static final int REQUEST_INSTALL_PACKAGES_CODE = 4;
    public static final int PERMISSION_STUDY = 5;
    public static final int REQUEST_CALL_CODE = 6;
    public static final int REQUEST_BLE_LOCATION_CODE = 6422;


    /**
     * Rationale texts meant to be passed as the tip argument of requestPermission.
     */
    public static final String PERMISSION_READ_WRITE_TIP = "为了正常使用，请允许读写权限!";
    public static final String PERMISSION_STUDY_TIP = "为了正常使用，请允许权限哦！";
    public static final String PERMISSION_CAMERA_TIP = "扫码需要使用摄像头权限，为了正常使用，请允许摄像头权限!";
    public static final String PERMISSION_RECORD_TIP = "为了正常使用，请允许录音权限!";
    public static final String REQUEST_INSTALL_PACKAGES_TIP = "为了正常使用，请允安装最新版本!";
    public static final String REQUEST_BLE_LOCATION_CODE_TIP = "为了正常使用，请允定位权限!";
    public static final String REQUEST_CALL_TIP = "为了正常使用，请允电话权限!";
    /**
     * 读写权限
     */
    public static final String[] PERMS_WRITE = new
            String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * 相机权限
     */
    public static final String[] PERMS_CAMERA = new
            String[]{Manifest.permission.CAMERA};

    /**
     * 拨打电话
     */
    public static final String[] PERMS_CALL = new String[]{Manifest.permission.CALL_PHONE};

    /**
     * 录音权限
     */
    public static final String[] PERMS_RECORD = new String[]{Manifest.permission.RECORD_AUDIO};

    /**
     * 安装权限
     * <p>
     * Android 8.0及以上 安装apk需要申请权限
     */
    public static final String[] REQUEST_INSTALL_PACKAGES = new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES};


    public static boolean checkPermission(Context context, String[] permissions) {
        // True only when every listed permission is granted.
        return EasyPermissions.hasPermissions(context, permissions);
    }

    public static void requestPermission(Activity context, String tip, int requestPermissionCode, String[] permissions) {
        // A null activity makes this a silent no-op, so no permission result follows.
        if (context == null) {
            return;
        }
        EasyPermissions.requestPermissions(context, tip,
                requestPermissionCode, permissions);
    }

    /**
     * 如果希望用户第一次授权拒绝就没法使用 可以在onPermissionsDenied中使用
     */
    public static void permShowDialog(Activity context, String[] permissions) {
        // The settings dialog opens only when at least one of the permissions was denied with
        // "don't ask again"; otherwise nothing is shown.
        if (EasyPermissions.somePermissionPermanentlyDenied(context, permsTOList(permissions))) {
            new AppSettingsDialog.Builder(context).build().show();
        }
    }

    /**
     * Holds only the two location permissions until getBlePermission runs. After that it holds
     * whatever that call last computed.
     */
    public static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static String[] getBlePermission() {
        // Android 12 (API 31, S) added runtime Bluetooth permissions, so there the set has five
        // entries; older versions get only the two location ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        } else {
            locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        }
        return locationPermissions;
    }
    public static List<String> permsTOList(String[] permissions) {
        List<String> perList = new ArrayList<>();
        // Null or empty input gives an empty list, never null.
        if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                perList.add(permission);
            }
        }
        return perList;
    }
}
