/*
 * Tests BluetoothMessage against the adapter PageRun plays, reading AdapterLink's status channel
 * as "code type" strings in order of arrival. The covered cases are connecting by scan or by the
 * stored MAC (02), connecting to a given MAC (03), the Bluetooth switch (01), and the protocol
 * scan (05) together with the stored protocol order. A dropped link and a quiet disconnect are
 * covered too. Runtime permissions are denied or granted on the shadow application, and the
 * request is answered through answerPermissions.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.draronex.common.ACache;
import com.draronex.utils.SharedUtils;
import com.ralmezo.ad10.BluetoothHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * BluetoothMessage 01 to 05 and disconnect against the adapter that PageRun plays.
 */
public class BluetoothTest extends AdapterLink {

    /**
     * The permissions the connect checks. Denying all of them brings up LocationDialog instead of
     * a link.
     */
    private static final String[] BLE = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

    @Test
    public void connectScansForTheAdapterFirstThenUsesTheStoredMac() throws Exception {
        // The channel must be open before 02 so that the "0 02" push of the link can be read.
        openChannel();
        JSONObject r = first("BluetoothMessage", "{\"func\":\"02\"}");
        assertEquals(0, r.getInt("code"));
        assertEquals("0 02", nextStatus());
        assertTrue(BluetoothHelper.getInstance().isConnect());
        assertTrue(shadowOf(openGatt()).isConnected());
        // A connect found by scan caches the MAC under key_last_mac and also saves it in
        // SharedUtils.
        assertEquals(MAC, ACache.get(activity).getAsString("key_last_mac"));
        assertEquals(MAC, SharedUtils.getMac());

        // Next time the stored MAC is connected without a scan (the scan is what caches key_last_mac).
        BluetoothHelper.disConnect();
        // Only the cache entry goes; the MAC in SharedUtils stays. The entry is still null after
        // the second 02.
        ACache.get(activity).remove("key_last_mac");
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"02\"}").getInt("code"));
        assertEquals("0 02", nextStatus());
        assertNull(ACache.get(activity).getAsString("key_last_mac"));
    }

    @Test
    public void withoutPermissionsQuitReports04AndAllowConnects() throws Exception {
        // Denying these makes 02 show the permission dialog instead of connecting.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(BLE);
        openChannel();
        List<JSONObject> quit = send("BluetoothMessage", "{\"func\":\"02\"}");
        PageRun.idle(0);
        // Cancel pushes "1 04" on the channel, and the 02 call itself gets no result.
        locationDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals("1 04", nextStatus());
        assertEquals(0, quit.size());

        List<JSONObject> allow = send("BluetoothMessage", "{\"func\":\"02\"}");
        PageRun.idle(0);
        Dialog dialog = locationDialog();
        // OK starts the AndPermission request. Granting it lets that same 02 call finish with code
        // 0 and close the dialog.
        dialog.findViewById(R.id.btn_ok).performClick();
        answerPermissions(true, BLE);
        assertEquals(0, await(allow, 1).getInt("code"));
        assertFalse(dialog.isShowing());
        assertTrue(BluetoothHelper.getInstance().isConnect());
    }

    /**
     * The permission dialog (LocationDialog) on screen.
     */
    private static Dialog locationDialog() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the last dialog that is showing and has a cancel button, skipping dismissed or
            // unrelated ones.
            found = d.isShowing() && d.findViewById(R.id.btn_cancel) != null ? d : found;
        }
        assertNotNull("no permission dialog", found);
        return found;
    }

    @Test
    public void connectToMacRules() throws Exception {
        openChannel();
        // An empty MAC fails on the status channel only.
        List<JSONObject> empty = send("BluetoothMessage", "{\"func\":\"03\",\"data\":\"\"}");
        assertEquals("1 02", nextStatus());
        assertEquals(0, empty.size());

        // Bluetooth off: the app asks to turn it on; a refusal answers 1000 + REQUEST_ENABLE_BLUETOOTH.
        shadowOf(PageRun.adapter()).setEnabled(false);
        List<JSONObject> off = send("BluetoothMessage", "{\"func\":\"03\",\"data\":\"" + MAC + "\"}");
        // The enable request is started for a result, and RESULT_CANCELED is fed back through the
        // activity.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        // With the 1000 offset named above, 1002 means REQUEST_ENABLE_BLUETOOTH is 2.
        assertEquals(1002, await(off, 1).getInt("code"));
        // Bluetooth goes back on before the real connect below.
        shadowOf(PageRun.adapter()).setEnabled(true);

        assertEquals(0, first("BluetoothMessage", "{\"func\":\"03\",\"data\":\"" + MAC + "\"}").getInt("code"));
        assertEquals("0 02", nextStatus());
        // Kept to check that the repeat 03 reuses this same GATT.
        BluetoothGatt gatt = openGatt();
        // Already connected: answered at once, no new link.
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"03\",\"data\":\"" + MAC + "\"}").getInt("code"));
        assertSame(gatt, openGatt());
    }

    @Test
    public void switchTurnsBluetoothOffAndOn() throws Exception {
        // false turns the adapter off and true turns it back on, each answered with code 0.
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"01\",\"data\":false}").getInt("code"));
        assertFalse(PageRun.adapter().isEnabled());
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"01\",\"data\":true}").getInt("code"));
        assertTrue(PageRun.adapter().isEnabled());
    }

    @Test
    public void scanEntersTheCarsProtocolAndPutsItFirst() throws Exception {
        // The car answers only on protocol 3. Adding 3 and then 8 puts the newest first, giving
        // [8, 3, 0].
        vehicle("protocol=3", "baud=500000", "ecus=18DAF110", "voltage=12.1", "pid.F405=80");
        SharedUtils.addUserProto(3);
        SharedUtils.addUserProto(8);
        MainApplication.getInstance().userProtoList = SharedUtils.getUserProtoList();
        assertEquals(Arrays.asList(8, 3, 0), MainApplication.getInstance().userProtoList);
        // The scan finds 3 and moves it to the front: [3, 8, 0], both stored and in memory. The
        // coolant read then returns the file's pid value 80.
        connect();
        assertEquals(3, MainApplication.ObdType);
        assertEquals(Arrays.asList(3, 8, 0), SharedUtils.getUserProtoList());
        assertEquals(Arrays.asList(3, 8, 0), MainApplication.getInstance().userProtoList);
        assertEquals("80", obd("coolant").getString("data"));
    }

    @Test
    public void scanOfACarOnNoProtocolReportsNoConnection() throws Exception {
        // Protocol 0 with baud 0 leaves the scan nothing to find.
        vehicle("protocol=0", "baud=0", "voltage=12.1");
        openChannel();
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"03\",\"data\":\"" + MAC + "\"}").getInt("code"));
        assertEquals("0 02", nextStatus());
        send("BluetoothMessage", "{\"func\":\"05\"}");
        // The second push, after "0 02", is the type 05 scan result with connect false. ObdType
        // stays 0, and the stored list is reduced to [0].
        JSONObject scan = await(channel, 2);
        assertEquals("05", scan.getJSONObject("data").getString("type"));
        assertFalse(scan.getJSONObject("data").getBoolean("connect"));
        assertEquals(0, MainApplication.ObdType);
        assertEquals(Arrays.asList(0), SharedUtils.getUserProtoList());
    }

    @Test
    public void lostLinkReportsFailureAndTheQueueRefusesCommands() throws Exception {
        connect();
        // The shadow drops the link. The app pushes "1 02" and clears ObdType, and the OBD queue
        // then refuses commands with "Bluetooth not connected".
        shadowOf(openGatt()).notifyDisconnection(MAC);
        assertEquals("1 02", nextStatus());
        assertFalse(BluetoothHelper.getInstance().isConnect());
        assertEquals(0, MainApplication.ObdType);
        JSONObject r = obd("coolant");
        assertEquals(1, r.getInt("code"));
        assertEquals("Bluetooth not connected", r.getString("msg"));
    }

    @Test
    public void disconnectClosesTheLinkQuietly() throws Exception {
        connect();
        BluetoothGatt gatt = openGatt();
        // The push count before disconnect must equal the count after, so disconnect closes the
        // GATT without telling the channel.
        int pushes = size(channel);
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"disconnect\"}").getInt("code"));
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(BluetoothHelper.getInstance().isConnect());
        assertEquals(pushes, size(channel));
    }
}
