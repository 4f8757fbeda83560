/*
 * Small device checks and actions: which network type is active, whether a location provider is
 * on, and intents that open location settings or install a downloaded apk. openGPS uses
 * BluetoothHelper's request code, so the settings result reaches the activity's onActivityResult,
 * which MainActivity posts as a MessageEvent.
 */
package com.draronex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.ralmezo.ad10.BluetoothHelper;

import java.io.File;

public class Utils {

    //移动数据是否连接
    public static boolean isMobileDataEnable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    //wifi是否连接
    public static boolean isWifiDataEnable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network counts: with Wi-Fi active and mobile data also on,
        // isMobileDataEnable returns false. No active network gives null and so false.
        return info != null && info.isConnected() && info.getType() == type;
    }

    //定位服务是否打开
    public static boolean isOpenLocation() {
        // Needs ContextHolder to have been set by MainApplication; true when either provider is
        // on.
        LocationManager lm = (LocationManager) ContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the location settings; the result comes back as ACTION_LOCATION_SOURCE_SETTINGS.
     */
    public static void openGPS(Context context) {
        // context must be an Activity, or the cast throws ClassCastException.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, BluetoothHelper.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    /**
     * From Android 7 the apk is handed to the installer through the app's FileProvider
     * (authority packageName + ".fileprovider").
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
