package com.draronex.ad10;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Starts the app under Robolectric and plays the page's part: sends each call of the JSON file
 * named by -Dcalls ([{"action": "UserMessage", "args": {"func": "06"}}, ...]) through the plugin
 * that config.xml registers, the way Cordova's bridge does, and prints every result it receives.
 * Each call waits for its first result for at most -Dwait seconds (default 20). Meanwhile it plays
 * the AD10 adapter (named "AD10", at -Dadapter, default AD:10:00:00:00:01) through Robolectric's
 * Bluetooth shadows: it advertises while the app scans and accepts the app's GATT connection with
 * the adapter's service.
 */
@RunWith(RobolectricTestRunner.class)
public class PageRun {

    public static final UUID SERVICE = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final Set<BluetoothGatt> played = new HashSet<>();

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        long wait = Long.parseLong(System.getProperty("wait", "20")) * 1000;
        MainActivity activity = start();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            System.out.println(">> " + call);
            call(activity, call.getString("action"), call.opt("args"), wait);
        }
    }

    /**
     * The host's side: Bluetooth on, location on, the permissions granted, a back camera with a
     * flash; then the app starts and its web view loads the page.
     */
    public static MainActivity start() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.CAMERA);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // The adapter advertises: a scan that starts finds it.
        byte[] record = {5, 9, 'A', 'D', '1', '0', 2, 1, 6};
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device(), ScanRecord.parseFromBytes(record), -60, System.nanoTime()));
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameras.getCameraIdList().length == 0) {
                CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
                shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
                shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
                shadowOf(cameras).addCamera("0", back);
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric's web view never loads a page: the host tells Cordova's client that the
        // launch page started and finished, as Android's web view does, so its load timeout stays off.
        WebView web = (WebView) activity.appView.getView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        String launch = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, launch, null);
        client.onPageFinished(web, launch);
        return activity;
    }

    /**
     * Sends one call through the plugin and returns the results received while waiting at most
     * waitMs for the first one (later results of a kept callback are added to the same list).
     */
    public static List<JSONObject> call(MainActivity activity, String action, Object args, long waitMs) throws Exception {
        List<JSONObject> results = new ArrayList<>();
        CallbackContext cb = new CallbackContext(action + System.nanoTime(), activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                System.out.println(action + " " + args + " -> " + result.getMessage());
                synchronized (results) {
                    try {
                        results.add(new JSONObject(result.getMessage()));
                    } catch (Exception e) {
                        results.add(new JSONObject(java.util.Collections.singletonMap("raw", result.getMessage())));
                    }
                }
            }
        };
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin("MessagePlugin");
        if (!plugin.execute(action, new JSONArray().put(args).toString(), cb)) {
            System.out.println(action + " -> no such message");
            return results;
        }
        long end = System.currentTimeMillis() + waitMs;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            idle(50);
        }
        idle(0);
        return results;
    }

    /**
     * Runs the main looper, plays the adapter, then sleeps ms.
     */
    public static void idle(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        playAdapter();
        Thread.sleep(ms);
    }

    public static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The AD10 adapter at -Dadapter.
     */
    public static BluetoothDevice device() {
        BluetoothDevice device = adapter().getRemoteDevice(System.getProperty("adapter", "AD:10:00:00:00:01"));
        shadowOf(device).setName("AD10");
        return device;
    }

    /**
     * Accepts each new GATT connection the app opens to the adapter, offering its service.
     */
    private static void playAdapter() {
        BluetoothDevice device = device();
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (played.add(gatt)) {
                shadowOf(gatt).addDiscoverableService(new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
                shadowOf(gatt).notifyConnection(device.getAddress());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
