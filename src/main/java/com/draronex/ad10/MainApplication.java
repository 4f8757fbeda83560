package com.draronex.ad10;

import android.app.Activity;
import android.app.Application;

import com.draronex.common.ContextHolder;
import com.draronex.common.UpgradeHelper;
import com.draronex.model.RunAvgfuelModel;
import com.draronex.model.User;
import com.draronex.utils.SharedUtils;
import com.draronex.utils.UMManager;
import com.peldatix.obdcore.ObdNewManager;

import org.apache.cordova.CallbackContext;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The application: the open activities, and the state that messages, the OBD queue and trip
 * recording share.
 */
public class MainApplication extends Application {

    private static MainApplication instance;

    public static RunAvgfuelModel runAvgfuel = new RunAvgfuelModel();
    /**
     * The last 200 fuel ticks of the running trip.
     */
    public static RunAvgfuelModel[] mAvgDatas = new RunAvgfuelModel[200];
    /**
     * The protocol the car answered to; 0 while none was found.
     */
    public static int ObdType = 0;
    public static List<ObdNewManager.ObdItem> mBaseList = new ArrayList<>();
    /**
     * The data stream indexes the car offers, lower case.
     */
    public static List<String> keyStreams = new ArrayList<>();
    /**
     * The page's status channel for Bluetooth (BluetoothMessage 04).
     */
    public static CallbackContext callbackContext04;
    private static CallbackContext callbackPermissionOnWork;
    public static Activity activity;
    public static UpgradeHelper helper;
    public static boolean IsLandscape = false;

    public User user;
    public ObdNewManager.BoxInfo boxInfo = new ObdNewManager.BoxInfo();
    public List<Integer> userProtoList;
    public String binFileVersion;
    public long startBluetoothScanTime;
    public long startProtocolScanTime;
    public long connBlueTime;
    private boolean languageChanged = false;
    private final List<Activity> activities = new LinkedList<>();

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextHolder.init(this);
        userProtoList = SharedUtils.getUserProtoList();
        // Analytics and crash reporting start only once the user has agreed to the privacy policy.
        if (SharedUtils.isAgree()) {
            UMManager.getInstance().init(this);
        }
    }

    public static CallbackContext getCallbackPermissionOnWork() {
        return callbackPermissionOnWork;
    }

    public static void setCallbackPermissionOnWork(CallbackContext callbackContext) {
        callbackPermissionOnWork = callbackContext;
    }

    public boolean isLanguageChanged() {
        return languageChanged;
    }

    public void setLanguageChanged(boolean changed) {
        languageChanged = changed;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity, which ends the app.
     */
    public void exit() {
        for (Activity a : new ArrayList<>(activities)) {
            a.finish();
        }
        activities.clear();
    }
}
