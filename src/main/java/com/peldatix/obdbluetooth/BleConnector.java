/*
 * Keeps one BLE GATT connection at a time through a lazily created singleton: initConstructor must
 * set the context and MAC before start, and setBleCallback must supply a callback before any event
 * arrives. start closes any previous link, calls connectGatt and arms a 15 s timeout on the
 * main-thread handler; the GATT callback then clears the timeout on success and starts service
 * discovery, or closes the link and reports a drop or an error. Events are checked against the
 * current mGatt, so callbacks from a link already closed by stop, start or the timeout are
 * ignored.
 */
package com.peldatix.obdbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * The GATT link to the adapter at one MAC. The OBD core talks to the adapter over this link; this
 * class only opens it, checks that the adapter's service is there and reports the link state.
 */
public class BleConnector {

    public static final String TAG = "BleConnector";
    /**
     * The adapter's service, the first UUID of the device string in ObdImplment.createDevice.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * Milliseconds; 15000 gives the adapter 15 s to reach the connected state before
     * mTimeoutRunnable gives up.
     */
    private static final long CONNECT_TIMEOUT = 15000L;

    public interface BleCallback {
        void onConnected();

        void onDisconnected();

        void onConnectTimeout();

        void onFoundUuid(int code);

        void onNotFoundUuid();

        void onBleError(String strErrMsg);
    }

    private static BleConnector mBleConnector = null;
    private Context mContext = null;
    /**
     * Empty until initConstructor runs; getRemoteDevice rejects an invalid address with an
     * exception, which start reports through onBleError.
     */
    private String mStrMacAddr = "";
    private BleCallback mBleCallback = null;
    private BluetoothGatt mGatt = null;
    /**
     * True only between a successful connect event and closeGatt; it tells a later drop apart from
     * a connect that never succeeded.
     */
    private boolean mIsConnected = false;
    /**
     * volatile because the getter and setter skip the lock while the GATT callback clears it under
     * the lock.
     */
    private volatile boolean mIsRestartVCI = false;
    /**
     * Bound to the main looper, so the timeout runs on the main thread whatever thread called
     * start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static BleConnector getInstance() {
        if (mBleConnector == null) {
            synchronized (BleConnector.class) {
                if (mBleConnector == null) {
                    mBleConnector = new BleConnector();
                }
            }
        }
        return mBleConnector;
    }

    public static BleCmdLogger getLogger() {
        return BleCmdLogger.getInstance();
    }

    public void initConstructor(Context context, String strMacAddr) {
        // The application context is kept so the singleton holds no activity.
        mContext = context.getApplicationContext();
        mStrMacAddr = strMacAddr;
    }

    /**
     * ObdNewManager adds a callback on every connect, so the latest one replaces the one before.
     */
    public synchronized void setBleCallback(BleCallback callback) {
        mBleCallback = callback;
    }

    public boolean isIsRestartVCI() {
        return mIsRestartVCI;
    }

    public void setIsRestartVCI(boolean isRestartVCI) {
        mIsRestartVCI = isRestartVCI;
    }

    /**
     * Opens the link; the answer comes through the callback. A link still open from an earlier
     * start is closed first.
     */
    public void start() {
        // The error is reported after leaving the lock, so the callback does not run while this
        // object is locked.
        String strErr = null;
        synchronized (this) {
            // Closing first also removes a timeout still pending from an earlier attempt.
            closeGatt();
            getLogger().writeLog(TAG, "connect " + mStrMacAddr);
            try {
                BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
                if (adapter == null) {
                    strErr = "no bluetooth adapter";
                } else {
                    BluetoothDevice device = adapter.getRemoteDevice(mStrMacAddr);
                    // autoConnect false makes a direct connection attempt, and TRANSPORT_LE asks
                    // for a low-energy link to the device.
                    mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    if (mGatt == null) {
                        strErr = "connectGatt failed";
                    } else {
                        // Armed only when connectGatt returned a handle; the error paths post no
                        // timeout.
                        mHandler.postDelayed(mTimeoutRunnable, CONNECT_TIMEOUT);
                    }
                }
            } catch (Exception e) {
                strErr = e.getMessage();
            }
        }
        if (strErr != null) {
            getLogger().writeLog(TAG, "error: " + strErr);
            mBleCallback.onBleError(strErr);
        }
    }

    /**
     * Ends the link without reporting onDisconnected: a closed link's callbacks are ignored.
     */
    public synchronized void stop() {
        getLogger().writeLog(TAG, "stop " + mStrMacAddr);
        closeGatt();
    }

    private void closeGatt() {
        // The timeout is removed first so it cannot fire for a link being torn down.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mIsConnected = false;
        BluetoothGatt gatt = mGatt;
        // mGatt is cleared before disconnecting, so callbacks the disconnect triggers fail the
        // gatt != mGatt check and are dropped; this is why stop reports nothing.
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (BleConnector.this) {
                // A run that races with a stop or a success finds the link gone or connected and
                // does nothing.
                if (mGatt == null || mIsConnected) {
                    return;
                }
                closeGatt();
            }
            getLogger().writeLog(TAG, "connect timeout");
            // Reported outside the lock, like the other callback reports.
            mBleCallback.onConnectTimeout();
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean wasConnected;
            synchronized (BleConnector.this) {
                // Events from a replaced or closed handle are dropped.
                if (gatt != mGatt) {
                    return;
                }
                getLogger().writeLog(TAG, "state " + newState + ", status " + status);
                // Read before closeGatt resets the flag, so a drop after a good connect can be
                // told from a failed attempt.
                wasConnected = mIsConnected;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mIsConnected = true;
                    // The adapter is back, so a restart after a firmware write is over.
                    mIsRestartVCI = false;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any failure status also closes the link, even one that arrives together with
                    // STATE_CONNECTED.
                    closeGatt();
                } else {
                    // Intermediate states such as connecting or disconnecting change nothing and
                    // report nothing.
                    return;
                }
            }
            // Decided again outside the lock from the same arguments, because the reports are made
            // only after the lock is released.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mBleCallback.onConnected();
                // false means discovery could not start and is reported as onNotFoundUuid;
                // otherwise the answer arrives in onServicesDiscovered.
                if (!gatt.discoverServices()) {
                    mBleCallback.onNotFoundUuid();
                }
            } else if (wasConnected) {
                // A link that had been up reports onDisconnected; one that never connected reports
                // onBleError, e.g. status 8 gives "connect failed, status=8".
                mBleCallback.onDisconnected();
            } else {
                mBleCallback.onBleError("connect failed, status=" + status);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mGatt) {
                return;
            }
            // Found means discovery succeeded and this one service is present; onFoundUuid then
            // receives GATT_SUCCESS, which is 0.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(SERVICE_UUID) != null) {
                getLogger().writeLog(TAG, "found service " + SERVICE_UUID);
                mBleCallback.onFoundUuid(status);
            } else {
                getLogger().writeLog(TAG, "service not found, status " + status);
                mBleCallback.onNotFoundUuid();
            }
        }
    };
}
