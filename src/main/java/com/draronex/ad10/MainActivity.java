/*
 * Hosts the Cordova web view and links the rest of the app to it. onCreate publishes this instance
 * through static fields, registers with EventBus and for Bluetooth broadcasts, then loads the
 * launch page. onDestroy undoes each of those registrations. Activity results leave as
 * MessageEvents, and an incoming EVENT_CHECK_PERMISSIONS message starts the BLE permission
 * request.
 */
package com.draronex.ad10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.draronex.common.BluetoothStateBroadcastReceive;
import com.draronex.common.UpgradeHelper;
import com.draronex.model.MessageEvent;
import com.draronex.utils.EventBusUtils;
import com.draronex.utils.EventCode;
import com.draronex.utils.EventMessage;
import com.draronex.utils.PermissionUtil;
import com.ralmezo.ad10.BluetoothHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Hosts the page from assets/www. Shows the consent screen first, watches the Bluetooth adapter
 * and the adapter's link, and hands activity results to BluetoothHelper as MessageEvents.
 */
public class MainActivity extends CordovaActivity {

    private static MainActivity mActivity;
    /**
     * True while the activity is being recreated after a configuration change.
     */
    public boolean isRestart = false;
    /**
     * Shadows CordovaActivity's field of the same name; callers holding a MainActivity, such as
     * PageRun, read this copy.
     */
    public CordovaWebView appView;
    private BluetoothStateBroadcastReceive mReceive;

    public static MainActivity getActivity() {
        return mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        MainApplication.activity = this;
        MainApplication.getInstance().addActivity(this);
        BluetoothHelper.setActivity(this);
        MainApplication.helper = new UpgradeHelper(this);
        EventBusUtils.register(this);

        mReceive = new BluetoothStateBroadcastReceive();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceive, filter);

        loadUrl(launchUrl);
        // Copied only after loadUrl, because CordovaActivity builds its web view on the first
        // load; until then this field is null.
        appView = super.appView;
        // A null bundle marks a first start, so the consent screen is not shown again after a
        // configuration change.
        if (savedInstanceState == null) {
            startActivity(new Intent(this, BootPageActivity.class));
        }
    }

    /**
     * EventBus delivers this on the main thread; codes other than EVENT_CHECK_PERMISSIONS are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(EventMessage event) {
        if (event.getCode() == EventCode.EVENT_CHECK_PERMISSIONS) {
            PermissionUtil.requestPermission(this, PermissionUtil.REQUEST_BLE_LOCATION_CODE_TIP,
                    PermissionUtil.REQUEST_BLE_LOCATION_CODE, PermissionUtil.getBlePermission());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the two codes are posted; the result intent's data is not passed on.
        EventBus.getDefault().post(new MessageEvent(requestCode, resultCode));
    }

    @Override
    public void onDestroy() {
        // Read before teardown so isRestart tells a configuration change from a final close.
        isRestart = isChangingConfigurations();
        unregisterReceiver(mReceive);
        EventBusUtils.unregister(this);
        MainApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
