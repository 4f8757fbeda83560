package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Looper;

import com.ralmezo.ad10.BluetoothHelper;
import com.yanzhenjie.permission.PermissionActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Shared steps of the Bluetooth and OBD tests: the status channel (BluetoothMessage 04), a connect
 * to the adapter PageRun plays (03, then 05 to enter the car's system), the user's answer to a
 * runtime permission request, and a disconnect after each test, so that other classes start
 * without a link and with the example vehicle file.
 */
public abstract class AdapterLink extends AppTest {

    static final String MAC = "AD:10:00:00:00:01";
    protected List<JSONObject> channel;
    private int read;

    /**
     * Calls the plugin and returns at once; the results arrive in the list.
     */
    protected List<JSONObject> send(String action, String args) throws Exception {
        return PageRun.call(activity, action, new JSONObject(args), 0);
    }

    /**
     * Runs the looper until the list holds n results (at most 20 s) and returns the nth.
     */
    protected static JSONObject await(List<JSONObject> results, int n) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (size(results) < n && System.currentTimeMillis() < end) {
            PageRun.idle(20);
        }
        synchronized (results) {
            assertTrue("expected " + n + " results: " + results, results.size() >= n);
            return results.get(n - 1);
        }
    }

    static int size(List<JSONObject> results) {
        synchronized (results) {
            return results.size();
        }
    }

    protected JSONObject obd(String func) throws Exception {
        return first("ObdMessage", "{\"func\":\"" + func + "\"}");
    }

    /**
     * The next status push on the channel: its code and type, e.g. "0 02".
     */
    protected String nextStatus() throws Exception {
        JSONObject s = await(channel, ++read);
        return s.getInt("code") + " " + s.getJSONObject("data").getString("type");
    }

    protected void openChannel() throws Exception {
        channel = send("BluetoothMessage", "{\"func\":\"04\"}");
        read = 0;
    }

    /**
     * A fresh link to the adapter (the obdcore device reads the vehicle file again), then SCAN.
     */
    protected void connect() throws Exception {
        BluetoothHelper.disConnect();
        openChannel();
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"03\",\"data\":\"" + MAC + "\"}").getInt("code"));
        assertEquals("0 02", nextStatus());
        send("BluetoothMessage", "{\"func\":\"05\"}");
        JSONObject scan = await(channel, ++read);
        assertTrue(scan.toString(), scan.getJSONObject("data").getBoolean("connect"));
        // The scan tells the page before the queue stores the protocol it found.
        until(() -> MainApplication.ObdType != 0, 20000);
    }

    /**
     * The GATT connection the app holds to the adapter.
     */
    protected static BluetoothGatt openGatt() {
        BluetoothGatt open = null;
        for (BluetoothGatt g : shadowOf(PageRun.device()).getBluetoothGatts()) {
            if (!shadowOf(g).isClosed()) {
                open = g;
            }
        }
        return open;
    }

    /**
     * Plays the user's answer to the runtime permission request that AndPermission started.
     */
    protected static void answerPermissions(boolean grant, String... permissions) throws Exception {
        Intent request;
        do {
            request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (request != null && !PermissionActivity.class.getName().equals(request.getComponent().getClassName()));
        assertTrue("no permission request", request != null);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        Activity a = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        a.onRequestPermissionsResult(1, permissions, new int[permissions.length]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        PageRun.idle(0);
    }

    /**
     * BluetoothHelper, a process-wide singleton, keeps the adapter of the test that created it,
     * while Robolectric gives each test a new one: point it at this test's adapter.
     */
    @Before
    public void sameAdapter() {
        ReflectionHelpers.setField(BluetoothHelper.getInstance(), "mBluetoothAdapter", PageRun.adapter());
    }

    @After
    public void unlink() {
        BluetoothHelper.disConnect();
        System.setProperty("obdcore.vehicle", new File("stubs/obdcore/vehicle-example.txt").getAbsolutePath());
    }
}
