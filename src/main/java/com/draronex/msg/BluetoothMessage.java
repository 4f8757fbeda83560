/*
 * Handles Bluetooth commands from the Cordova bridge and reports adapter, scan and connection
 * state back to the view. execute picks a path by the func field: toggle the adapter, check BLE
 * permissions and start a scan, connect to a given MAC, register the status callback, queue a scan
 * task, or disconnect. Scan results arrive through the ICallback methods, where onFound passes
 * each new MAC to connectToMac. connectToMac drives ObdNewManager and turns its BleCallback events
 * into replies. Status pushes go through notiViewInit to the callback that func 04 stores in
 * MainApplication.callbackContext04, so they reach the view only after 04 has run.
 */
package com.draronex.msg;

import android.Manifest;
import android.text.TextUtils;

import com.peldatix.obdbluetooth.BleConnector;
import com.peldatix.obdcore.ObdNewManager;
import com.draronex.ad10.MainActivity;
import com.draronex.ad10.MainApplication;
import com.draronex.ad10.R;
import com.draronex.common.ACache;
import com.draronex.common.ContextHolder;
import com.draronex.common.LocationDialog;
import com.draronex.common.QueueHelper;
import com.draronex.common.TASK;
import com.draronex.model.BaseModel;
import com.draronex.model.TaskModel;
import com.draronex.utils.LogUtil;
import com.draronex.utils.PermissionUtil;
import com.draronex.utils.SharedUtils;
import com.ralmezo.ad10.AD10Device;
import com.ralmezo.ad10.BluetoothHelper;
import com.ralmezo.ad10.ICallback;
import com.yanzhenjie.permission.AndPermission;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothMessage extends BaseMessage implements ICallback {


    /**
     * MACs already passed on by onFound. Init creates this list, and onFound relies on Init having
     * run first.
     */
    ArrayList<String> seenMacs = null;

    /**
     * The permission dialog being shown; its click lambdas read this field to close it.
     */
    LocationDialog dialog = null;

    /**
     * Connect attempts since the last scan start. start resets it to 0, and connectToMac stops
     * after 6.
     */
    public int num = 0;

    @Override
    public void Init(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        seenMacs = new ArrayList<>();
    }

    /**
     * Opens the adapter when the data flag is true and closes it otherwise. A missing or
     * non-boolean flag throws inside the try, which leaves data false and so closes the adapter.
     * Either way the reply is code 0 on success, or code 1 with the operation error text.
     */
    private void switchBluetooth(JSONObject obj) {
        BaseModel baseModel = getBase();
        boolean data = false;
        try {
            data = obj.getBoolean("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (data) {
            if (BluetoothHelper.getInstance().open()) {
                baseModel.code = 0;
            } else {
                baseModel.code = 1;
                baseModel.msg = context.getResources().getString(R.string.text_bluetooth_oper_error);
            }
        } else {
            if (BluetoothHelper.getInstance().close()) {
                baseModel.code = 0;
            } else {
                baseModel.code = 1;
                baseModel.msg = context.getResources().getString(R.string.text_bluetooth_oper_error);
            }
        }
        setResult(baseModel);
    }

    @Override
    public void onFound(AD10Device dv) {
        // Each MAC is handled only once per Init, because only Init replaces seenMacs. Repeat scan
        // hits for a device already seen are dropped before any connect attempt.
        if (seenMacs.contains(dv.getMac())) {
            return;
        }
        seenMacs.add(dv.getMac());
        getBase().data = dv;
        connectToMac(dv.getMac());
    }

    /**
     * The scan ended without a match. The connected flag is cleared so a later connect is not
     * skipped, and the reply is 404.
     */
    @Override
    public void notFind() {
        BluetoothHelper.getInstance().setConnect(false);
        setBaseResult(404, getString(R.string.text_bluetooth_notfind));
    }

    @Override
    public void rejectPermission(int permission) {
        BluetoothHelper.getInstance().setConnect(false);
        // The result code carries the permission id offset by 1000, so a permission value p is
        // reported as 1000 + p.
        setBaseResult(1000 + permission, "必须开启权限才能连接设备");
    }

    /**
     * 检测定位权限
     */
    boolean checkLocationPermission() {
        // True only when every entry of LocationPermissions passes checkSelfPermission; an empty
        // array gives true.
        boolean flag = true;
        for (String item : LocationPermissions) {
            if (!checkSelfPermission(item)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    String LocationPermissions[] = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * 请求定位权限
     */
    void requestLocationPermission() {
        LogUtil.e("HTL", "BluetoothMsg:" + System.currentTimeMillis());
        String permissionText = context.getString(R.string.permission_request_text) + "\n" + context.getString(R.string.permission_android6_upper);
        // Falls back to the main activity, which both the dialog and AndPermission need as their
        // host.
        if (activity == null) activity = MainActivity.getActivity();

         dialog = new LocationDialog(activity);
        dialog.setTitle(R.string.permission_request);
        dialog.setContent(permissionText);
        dialog.setOkBtnText(R.string.btn_allow);
        dialog.setCancelBtnText(R.string.text_quit);
        // OK runs the system request for LocationPermissions, and the rationale step continues at
        // once. A grant closes the dialog and starts scanning. A denial replies through
        // rejectPermission and, if Android will no longer ask, opens the app settings page.
        dialog.setOkClickListener(v -> AndPermission.with(activity)
                .permission(LocationPermissions)
                .rationale((con, list, executor) -> executor.execute())
                .onGranted(list -> {
                    dialog.close();
                    start();
                })
                .onDenied(list -> {
                    dialog.close();
                    rejectPermission(BluetoothHelper.REQUEST_COARSE_LOCATION);
                    if (AndPermission.hasAlwaysDeniedPermission(activity, list))
                        AndPermission.permissionSetting(activity).execute();
                }).start());
        // Cancel sends no reply on the command's callback. It only pushes a 04 failure status,
        // posted to the UI thread when the main activity exists.
        dialog.setCancelClickListener(v -> {
            dialog.close();
            if(MainActivity.getActivity()!=null){
                MainActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notiViewInit(1, "04", false);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * 检测权限，并开始扫描
     */
    private void checkPermissionThenStart(String props) {
        // Replaces the field with the BLE permission set, so requestLocationPermission asks for
        // these rather than the two location permissions the field starts with. The protocol
        // argument is not read.
        LocationPermissions = PermissionUtil.getBlePermission();
        boolean isPermission;
        if (this.activity == null) {
            isPermission = PermissionUtil.checkPermission(ContextHolder.getContext(), LocationPermissions);
        } else {
            isPermission = PermissionUtil.checkPermission(this.activity, LocationPermissions);
        }
        if (isPermission) {
            start();
        } else {
            requestLocationPermission();
        }
    }

    private void start() {
        // Records the scan start time on the application and resets the attempt counter, then
        // hands this object to BluetoothHelper as the scan callback.
        MainApplication.getInstance().startBluetoothScanTime = System.currentTimeMillis();
        LogUtil.e("HTL", "开始扫描蓝牙...");
        num = 0;
        BluetoothHelper.getInstance().start(this);
    }

    private void connectToMac(String mac) {
        LogUtil.e("HTL", "蓝牙fun_03...调用 " + mac);
        // With the adapter off, enabling is requested and the method returns without any reply;
        // the MAC is not kept for a retry.
        if (!BluetoothHelper.getInstance().isEnabled()) {
            BluetoothHelper.getInstance().RequestEnableBluetooth(this);
            return;
        } else {
            BaseModel mBase = getBase();
            // An empty MAC fills mBase but does not send it; only the 02 failure status reaches
            // the view.
            if (TextUtils.isEmpty(mac)) {
                mBase.code = 1;
                mBase.msg = getString(R.string.text_bluetooth_con_error);
                notiViewInit(1, "02", false);
                return;
            } else {
                // Attempts are counted even when the device is already connected. After a start,
                // the seventh and later calls return with no reply until start resets num.
                if (num >= 6) {
                    return;
                }
                num++;
                // When not yet connected, the MAC goes to ObdNewManager and its callbacks are
                // translated. When already connected, the reply is code 0 straight away.
                if (!BluetoothHelper.getInstance().isConnect()) {
                    LogUtil.e("HTL", "开始蓝牙连接：" + mac);

                    ObdNewManager.getInstance().setMacAddr(mac);
                    ObdNewManager.getInstance().connect(BluetoothHelper.getActivity(), new BleConnector.BleCallback() {
                        // Text of the last failure, assigned inline by each failure path before it
                        // calls failure.
                        String msg = "";

                        @Override
                        public void onConnected() {
                            LogUtil.e("HTL", "");
                        }

                        @Override
                        public void onDisconnected() {
                            failure(msg = getString(R.string.text_bluetooth_disconnected), 1);
                            LogUtil.d(TAG, "蓝牙断开连接...");
                        }

                        // Every failure path clears the app-wide pending lists and the task queue,
                        // resets ObdType to 0, and clears the connected flag before notifying the
                        // view. Only msg is logged; code is not used.
                        private void failure(String msg, int code) {
                            MainApplication.mBaseList.clear();
                            QueueHelper.getInstance().getQueue().clear();
                            LogUtil.d(TAG, "蓝牙连接出错 原因: " + msg);
                            MainApplication.ObdType = 0;
                            BluetoothHelper.getInstance().setConnect(false);
                            notiViewInit(1, "02", false);
                        }

                        @Override
                        public void onConnectTimeout() {
                            LogUtil.d(TAG, "蓝牙连接超时...");
                            // A timeout forgets both the cached last MAC and the temporary MAC,
                            // while onBleError below drops only the cached one.
                            ACache.get(context).remove("key_last_mac");
                            SharedUtils.setTempMAC(null);
                            failure(msg = getString(R.string.text_bluetooth_timeout), 1);
                        }

                        @Override
                        public void onBleError(String errMsg) {
                            ACache.get(context).remove("key_last_mac");
                            LogUtil.e("HTL", "蓝牙连接错误：" + errMsg);
                            failure(msg = getString(R.string.text_bluetooth_error), 1);
                            LogUtil.e("HTL", "蓝牙连接错误....");
                        }

                        @Override
                        public void onFoundUuid(int i) {
                            LogUtil.e("HTL", "蓝牙连接成功...");
                            // Finding the UUID counts as a usable connection. The code sets the
                            // flag, keeps the MAC, replies code 0 with data false, records the
                            // connect time and resets the shared index.
                            BluetoothHelper.getInstance().setConnect(true);
                            SharedUtils.setTempMAC(mac);
                            mBase.code = 0;
                            mBase.data = false;
                            mBase.msg = "蓝牙连接成功";
                            MainApplication.getInstance().connBlueTime = System.currentTimeMillis();
                            setResult(mBase);
                            index = 0;
                            // ObdType is reset only when a status listener is registered.
                            if (MainApplication.callbackContext04 != null) {
                                MainApplication.ObdType = 0;
                            }
                            notiViewInit(0, "02", false);
                        }

                        @Override
                        public void onNotFoundUuid() {
                            // Only the view is told; the connected flag and the caches stay as
                            // they are.
                            LogUtil.d(TAG, "蓝牙未找到UUID...");
                            notiViewInit(1, "02", false);
                        }
                    });
                } else {
                    mBase.code = 0;
                    setResult(mBase);
                }
            }
        }
    }

    private String TAG = "--BLELOG--";

    private void disconnect() {
        BluetoothHelper.getInstance().disConnect();
        setResult();
    }

    /**
     * Static, so the reset in onFoundUuid is seen by every instance.
     */
    public static int index = 0;

    /**
     * Keeps this command's callback app-wide so that later status pushes from any path go through
     * it; a later 04 replaces it.
     */
    private void saveCallbackContext() {
        MainApplication.callbackContext04 = callbackContext;
    }

    @Override
    public void finish() {
    }

    /**
     * Does not scan here. It enqueues a SCAN task on the QueueHelper queue, which failure paths
     * clear.
     */
    private void requestScan() {
        TaskModel model = new TaskModel();
        model.cmd = TASK.SCAN.name();
        QueueHelper.getInstance().put(model);
    }

    /**
     * Sends the code plus a data object holding the func type and the connect flag, without
     * closing the callback, so the view can receive many updates. Every call in this class passes
     * connect false. With no registered callback, the status is only logged.
     */
    final void notiViewInit(int code, String func, boolean connect) {
        if (MainApplication.callbackContext04 != null) {
            BaseModel base = getBase();
            base.code = code;
            data mdata = new data();
            mdata.connect = connect;
            mdata.type = func;
            base.data = mdata;
            setResultNoClose(MainApplication.callbackContext04, base);
            LogUtil.e("HTL", "发送前端蓝牙状态:" + base.toString());
        } else {
            LogUtil.d("", "callbackContext04 为空");
        }
    }

    /**
     * func values map as follows: 01 toggles the adapter, 02 runs a permission-checked scan, 03
     * connects directly to data, 04 registers the status callback, 05 queues a scan, and
     * disconnect disconnects. Any other func sends nothing. Any exception, including a missing
     * first argument, replies 500.
     */
    @Override
    public void execute(CordovaArgs args) {
        try {
            JSONObject obj = args.optJSONObject(0);
            String func = obj.optString("func");
            if (func.equals("01")) {
                switchBluetooth(obj);
            } else if (func.equals("02")) { //扫描连接
                LogUtil.d(TAG, "execute: 直接连接 || 扫描连接");
                checkPermissionThenStart(obj.optString("protocol"));
            } else if (func.equals("03")) {
                connectToMac(obj.optString("data"));
            } else if (func.equals("04")) {
                saveCallbackContext();
            } else if (func.equals("05")) {
                requestScan();
            } else if (func.equals("disconnect")) {
                disconnect();
            }
        } catch (Exception ex) {
            this.setBaseResult(500, ex.getMessage());
        }
    }


    /**
     * Status payload for notiViewInit: type is the func code the status belongs to, and connect is
     * the connection flag.
     */
    public static class data {
        public String type;
        public boolean connect;
    }
}
