/*
 * Finds the AD10 Bluetooth device and hands it to an ICallback, walking the user through turning
 * on Bluetooth and location first. setActivity must be given an Activity before the first
 * getInstance, because the constructor uses it to register on EventBus, get the adapter and build
 * the scan callback. start stores the callback and calls beginStartScan. The answers to system
 * requests come back as MessageEvents in onMessageEvent, which restarts the flow. A saved MAC
 * skips scanning; otherwise the first matching advertisement stops the scan, is cached and is
 * reported through onFound.
 */
package com.ralmezo.ad10;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.LocationDialog;
import com.draronex.common.Utils;
import com.draronex.model.MessageEvent;
import com.draronex.utils.LogUtil;
import com.draronex.utils.SharedUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothHelper {

    /**
     * REQUEST_ENABLE_BLUETOOTH and ACTION_LOCATION_SOURCE_SETTINGS are matched against
     * MessageEvent.requestCode and passed to ICallback.rejectPermission when the user declines.
     */
    public static final int REQUEST_COARSE_LOCATION = 1;
    public static final int REQUEST_ENABLE_BLUETOOTH = 2;
    public static final int ACTION_LOCATION_SOURCE_SETTINGS = 4;

    private static final int REQUEST_EXTERNAL_STORAGE = 3;
    private static final String TAG = "BluetoothHelper";
    /**
     * Advertised name that identifies the device; it is also the name given to devices reported
     * without a scan.
     */
    private static final String DEVICE_NAME = "AD10";

    /**
     * The location dialog is built on first need and then reused; the singleton lives in a static
     * for the whole process.
     */
    private LocationDialog mLocationDialog = null;    private static BluetoothHelper mBluetoothHelper = null;
    /**
     * Static, and cast to Activity throughout, so it must be an Activity.
     */
    private static Context mContext = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Holds a BluetoothAdapter.LeScanCallback below Lollipop and a ScanCallback from Lollipop on;
     * stopping a scan needs the same instance that started it.
     */
    private Object  mBluetoothScanCallback = null;
    /**
     * Set by start or RequestEnableBluetooth. onMessageEvent calls it without a null check, so
     * start must come first.
     */
    private ICallback mAD10Callback;
    private boolean mIsConnect = false;


    /**
     * One-shot timer for location re-checks. It is reset to null when cancelled, because a
     * cancelled Timer cannot schedule again.
     */
    private Timer mTimerCheckGpsPermission = null;

    private BluetoothHelper() {
        EventBus.getDefault().register(this);
        initBluetooth();
    }

    public static void setActivity(Context context) {
        mContext = context;
    }

    public static Context getActivity() {
        return mContext;
    }
    
    /**
     * Double-checked lazy creation; the first call runs the constructor, which needs mContext
     * already set.
     */
    public static BluetoothHelper getInstance() {
        if (mBluetoothHelper == null) {
            synchronized (BluetoothHelper.class) {
                if (mBluetoothHelper == null) {
                    mBluetoothHelper = new BluetoothHelper();
                }
            }
        }
        return mBluetoothHelper;
    }
    
    /**
     * The flag is cleared first, so isConnect reads false even if ObdNewManager.disconnect throws.
     */
    public static void disConnect() {
        getInstance().setConnect(false);
        try {
            LogUtil.d("BluetoothHelper", "前端调用：BluetoothHelper释放蓝牙连接。。。");
            ObdNewManager.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized boolean isConnect() {
        return mIsConnect;
    }

    public synchronized void setConnect(boolean bValue) {
        mIsConnect = bValue;
    }
    
    public synchronized boolean isEnabled() {
        if (mBluetoothAdapter == null) {
            return false;
        }
        return mBluetoothAdapter.isEnabled();
    }
    
    public synchronized boolean open() {
        if (mBluetoothAdapter == null) {
            return false;
        }

        if (mBluetoothAdapter.isEnabled()) {
            return true;
        }

        return mBluetoothAdapter.enable();
    }
    
    public synchronized boolean close() {
        if (mBluetoothAdapter == null) {
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            return true;
        }

        return mBluetoothAdapter.disable();
    }
    
    public synchronized void start(ICallback cb) {
        mAD10Callback = cb;
        LogUtil.d(TAG, "定位已经打开，开始扫描...");
        beginStartScan();
    }

    /**
     * Entry point for every retry: scans if Bluetooth is on; otherwise asks the user to enable it
     * and continues when REQUEST_ENABLE_BLUETOOTH comes back.
     */
    public synchronized void beginStartScan() {
        if (isEnabled()) {
            startScan();
        } else {
            RequestEnableBluetooth(mAD10Callback);
        }
    }

    public synchronized void RequestEnableBluetooth(ICallback cb) {
        mAD10Callback = cb;
        // 请求开启蓝牙
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) mContext).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BLUETOOTH);
    }


    /**
     * Runs on the main thread. RESULT_OK for Bluetooth restarts beginStartScan, and a refusal goes
     * to rejectPermission; other request codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        switch (event.requestCode) {
            case REQUEST_ENABLE_BLUETOOTH:
                if (event.resultCode == Activity.RESULT_OK) {
                    beginStartScan();
                } else {
                    mAD10Callback.rejectPermission(REQUEST_ENABLE_BLUETOOTH);
                }
                break;
            case ACTION_LOCATION_SOURCE_SETTINGS:
                //跳转其他页面回来后，判断是否打开GPS
                if (Utils.isOpenLocation()) {
                    closeGpsPermissionLoop();
                    beginStartScan();
                } else {
                    mAD10Callback.rejectPermission(ACTION_LOCATION_SOURCE_SETTINGS);
                    checkGpsPermissionLoop(6);
                }
                break;
        }
    }

    /**
     * Built and shown on the UI thread. The settings button cancels a pending re-check and opens
     * the location settings; the close button schedules a check 6 seconds later.
     */
    private synchronized void RequestEnableLocation() {
        ((Activity) mContext).runOnUiThread(() -> {
            if (mLocationDialog == null) {
                mLocationDialog = new LocationDialog(mContext);
                mLocationDialog.setTitle(R.string.txt_location_permission_fail);
                mLocationDialog.setContent(R.string.location_setting_text, R.string.location_setting_text_bottom);
                mLocationDialog.setOkBtnText(R.string.btn_go_to_setting);
                mLocationDialog.setCancelBtnText(R.string.text_btn_close);
                mLocationDialog.setOkClickListener(view -> {
                    //setting 去开启
                    closeGpsPermissionLoop();
                    Utils.openGPS(mContext);
                    mLocationDialog.close();
                });
                mLocationDialog.setCancelClickListener(view -> {
                    //关闭
                    mLocationDialog.close();
                    checkGpsPermissionLoop(6);
                });
            }

            mLocationDialog.show();
        });
    }

    private synchronized void closeGpsPermissionLoop() {
        if (mTimerCheckGpsPermission != null) {
            // cancel drops every scheduled check. Nulling the field makes checkGpsPermissionLoop
            // create a new Timer, since scheduling on a cancelled one throws.
            mTimerCheckGpsPermission.purge();
            mTimerCheckGpsPermission.cancel();
            mTimerCheckGpsPermission = null;
        }
    }

    /**
     * Runs a single check after iSeconds seconds (6 gives 6000 ms) on the Timer's own thread,
     * without repeating by itself. If location is on, it restarts the scan and cancels the timer.
     * If it is still off, it posts to the UI thread an onFound with a device named AD10, an empty
     * MAC, RSSI 0 and no record.
     */
    private synchronized void checkGpsPermissionLoop(final long iSeconds) {
        if (mTimerCheckGpsPermission == null) {
            mTimerCheckGpsPermission = new Timer();
        }
        mTimerCheckGpsPermission.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d("ble-gps-permission","check gps permission is open?");
                if (Utils.isOpenLocation()) {
                    beginStartScan();
                    closeGpsPermissionLoop();
                } else {
                    if (mAD10Callback != null) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            AD10Device d = new AD10Device(DEVICE_NAME,"",0, null);
                            mAD10Callback.onFound(d);
                        });
                    }
                }
            }
        }, iSeconds * 1000);
    }

    /**
     * A MAC from SharedUtils skips scanning and is reported directly with RSSI 0. Otherwise, below
     * Lollipop the legacy scan starts. From Lollipop on, scanning needs location enabled; if it is
     * off, only the location dialog is shown.
     */
    private synchronized void startScan() {
        LogUtil.d(TAG, "执行startScan...");

        String mac = SharedUtils.getMac();
        if (mac == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mBluetoothAdapter.startLeScan((BluetoothAdapter.LeScanCallback) mBluetoothScanCallback);
            } else {
                if (!Utils.isOpenLocation()) {
                    RequestEnableLocation();
                } else {
                    LogUtil.d(TAG, "蓝牙开始扫描: ");
                    List<ScanFilter> scanFilters = new ArrayList<>();
                    // An empty filter matches every device, so the callbacks do the AD10 matching;
                    // low-latency mode reports results fastest.
                    ScanFilter scanFilter = new ScanFilter.Builder().build();
                    scanFilters.add(scanFilter);
                    ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        LogUtil.d(TAG, "执行蓝牙runScan... ");
                        bluetoothLeScanner.startScan(scanFilters, scanSettings, (ScanCallback) mBluetoothScanCallback);
                    }
                }
            }
        } else {
            if (mAD10Callback != null) {
                LogUtil.d(TAG, "蓝牙直接连接: " + mac);
                AD10Device d = new AD10Device(DEVICE_NAME,mac,0, null);
                mAD10Callback.onFound(d);
            }

        }
    }

    private synchronized void stopScanBluetooth() {
        if (mBluetoothScanCallback == null || mBluetoothAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mBluetoothAdapter.stopLeScan((BluetoothAdapter.LeScanCallback) mBluetoothScanCallback);
        } else if (mBluetoothAdapter.getBluetoothLeScanner() != null){
            mBluetoothAdapter.getBluetoothLeScanner().stopScan((ScanCallback) mBluetoothScanCallback);
        }
    }
    
    private void initBluetooth() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This permission request is only issued here; this class handles no answer for
            // REQUEST_COARSE_LOCATION.
            if (mContext.checkSelfPermission( Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},REQUEST_COARSE_LOCATION);
            }
        }

        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        // Without an adapter, the Activity is finished and no scan callback is created.
        if (mBluetoothAdapter == null) {
            Toast.makeText(mContext, "mBluetoothAdapter=null ->finish", Toast.LENGTH_LONG).show();
            ((Activity) mContext).finish();
            return;
        }
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            createScanBluetooth();
        } else {
            createScanBle();
        }
    }

    private void createScanBluetooth() {
        mBluetoothScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = device.getName();
                String macAddr = device.getAddress();
                LogUtil.d(TAG, "LeScanCallback:-->name:" + (name != null ? name : "") + ",macAddr:" + (macAddr != null ? macAddr : ""));
                // Accepts a device named AD10, or one whose record is longer than 6 bytes with
                // byte 5 equal to 0x10 and byte 6 equal to 0x01. The length check keeps index 6 in
                // range, and TextUtils.equals tolerates a null name.
                if (!TextUtils.equals(DEVICE_NAME, name) && !(scanRecord.length > 6 && scanRecord[5] == 0x10 && (scanRecord[6]&0xff) == 0x01)) {
                    return;
                }

                // Scanning stops at the first match. The record is kept from index 5 on, so a
                // 31-byte record yields 26 bytes.
                stopScanBluetooth();
                byte[] scanBytes = Arrays.copyOfRange(scanRecord, 5, scanRecord.length);
                AD10Device d = new AD10Device(name, macAddr, rssi, scanBytes);
                notifyAd10Found(d);
            }
        };
    }

    private void createScanBle() {
        mBluetoothScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                LogUtil.d(TAG, "onScanFailed: " + errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Results with no record or no record bytes are skipped; the matching and trimming
                // that follow are the same as in the legacy callback.
                if (result.getScanRecord() == null) {
                    return;
                }

                byte[] scanRecord = result.getScanRecord().getBytes();
                if (scanRecord == null) {
                    return;
                }
                String name = result.getDevice().getName();
                String macAddr = result.getDevice().getAddress();
                int rssi = result.getRssi();
                if (!TextUtils.equals(DEVICE_NAME, name) && !(scanRecord.length > 6 && scanRecord[5] == 0x10 && (scanRecord[6]&0xff) == 0x01)) {
                    return;
                }
                stopScanBluetooth();
                byte[] scanBytes = Arrays.copyOfRange(scanRecord, 5, scanRecord.length);
                AD10Device d = new AD10Device(name, macAddr, rssi, scanBytes);
                notifyAd10Found(d);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // 批量扫描结果不处理
            }
        };
    }


    /**
     * Caches the MAC under key_last_mac in ACache before notifying; with no callback set, only the
     * cache is updated.
     */
    private void notifyAd10Found(AD10Device d) {
        ACache.get(mContext).put("key_last_mac",d.getMac());
        if (mAD10Callback != null) {
            mAD10Callback.onFound(d);
        }
    }
}
