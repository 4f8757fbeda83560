/*
 * Sends ObdMessage and VehicleMessage commands through the AdapterLink helpers to a car described
 * by key=value lines and checks the JSON replies. Before each test, car writes that description
 * and connects, so every test starts with the same stored codes, live values, streams and freeze
 * frame. The tests cover live reads, stored and pending fault codes with their records, clearing,
 * readiness and monitor status, data streams and the freeze frame. They also cover the firmware
 * update, with its queued commands and the adapter restart, and the DTC database lookups.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * ObdMessage commands through QueueHelper, TaskManage and com.draronex.obd to the obdcore
 * stand-in, answered from the vehicle file written here; VehicleMessage's DTC database calls.
 */
public class ObdTest extends AdapterLink {

    @Before
    public void car() throws Exception {
        // Each pid.XXXX value is what the matching read returns, dtc.03, dtc.07 and dtc.0A list
        // codes per mode, and stream and freeze lines are pipe-separated with title, unit, a pid,
        // an index and a value.
        vehicle("protocol=1", "baud=500000", "ecus=7E8", "voltage=13.8", "status=1", "serial=SN42", "version=AD10_BLE_OBD V1.00",
                "firmware_md5=ffeeddccbbaa99887766554433221100",
                "pid.F405=77", "pid.F40C=1500", "pid.F40D=63", "pid.F802=1HGCM82633A004352", "pid.F404=30.5", "pid.F40B=35",
                "pid.F40F=21", "pid.F410=4.2", "pid.F42F=48", "pid.F434=0.98", "pid.F421=12", "pid.F44D=30", "pid.F44E=400",
                "pid.F431=2500", "pid.F41F=900",
                "raw.F401=82 07 65 04", "dtc.03=P0300,P1101", "dtc.07=P0420", "dtc.0A=",
                "stream=Engine speed|rpm|F40C|F40C0000|", "stream=Vehicle speed|km/h|F40D|F40D0000|",
                "freeze=Coolant temperature|°C|F405|F2050000|95", "freeze_dtc=P0300");
        // Tests call connect again after anything that drops the link.
        connect();
    }

    private JSONObject obd(String func, String data) throws Exception {
        // data is spliced in as raw JSON, so a string must carry its own quotes, as readFlowItem's
        // index does below.
        return first("ObdMessage", "{\"func\":\"" + func + "\",\"data\":" + data + "}");
    }

    @Test
    public void liveValuesComeFromTheCar() throws Exception {
        String[][] reads = {{"coolant", "77"}, {"rev", "1500"}, {"speed", "63"}, {"vin", "1HGCM82633A004352"},
                {"battery", "13.80"}, {"engine_load", "30.5"}, {"ips", "35"}, {"itemp", "21"}, {"iflow", "4.2"},
                {"remainl", "48"}, {"forward_V", "0.98"}, {"mil_status", "true"}, {"mil_MilOnMileage", "12"},
                {"mil_milOnDuration", "30"}, {"mil_clearedDuration", "400"}, {"mil_cleardMileage", "2500"},
                {"mil_getengineDuration", "900"}};
        for (String[] read : reads) {
            // The reply data is compared as text, so numbers, strings and booleans are all checked
            // the same way; battery shows voltage=13.8 with two decimals.
            assertEquals(read[0], read[1], String.valueOf(obd(read[0]).get("data")));
        }
        // An unknown task fails with code 1.
        assertEquals(1, obd("no_such_task").getInt("code"));
    }

    @Test
    public void faultCodesWithTheirRecordsAreClearedForGood() throws Exception {
        JSONObject codes = obd("faultcode").getJSONObject("data");
        assertEquals(2, codes.getInt("count"));
        assertEquals("[\"P0300\",\"P1101\"]", codes.getJSONArray("codes").toString());
        // The generic record only: P1101 is the maker's own code.
        JSONArray records = codes.getJSONArray("records");
        assertEquals(1, records.length());
        assertEquals("Random/multiple cylinder misfire detected", records.getJSONObject(0).getString("description"));
        // warncode reads the dtc.07 list.
        assertEquals("[\"P0420\"]", obd("warncode").getJSONObject("data").getJSONArray("codes").toString());
        // The full scan counts every list: two from dtc.03, one from dtc.07 and none from the
        // empty dtc.0A.
        assertEquals(3, obd("getScanCodeList").getJSONObject("data").getInt("count"));

        // clearCode answers true, and both counts read 0 afterwards on the same link.
        assertTrue(obd("clearCode").getBoolean("data"));
        assertEquals(0, obd("faultcode").getJSONObject("data").getInt("count"));
        assertEquals(0, obd("getScanCodeList").getJSONObject("data").getInt("count"));
    }

    @Test
    public void avgfuelRunsNoCommandOfItsOwn() throws Exception {
        assertTrue(obd("clearCode").getBoolean("data"));
        // A new link reads the car's codes again.
        connect();
        // avgfuel answers code 0 with no data at all.
        JSONObject avgfuel = obd("avgfuel");
        assertEquals(0, avgfuel.getInt("code"));
        assertFalse(avgfuel.has("data"));
        // The faultcode count is 2 again after the new link.
        assertEquals(2, obd("faultcode").getJSONObject("data").getInt("count"));
    }

    @Test
    public void scanCodeListBeforeThenAfterDecodesEveryModeWithTheMakersRecords() throws Exception {
        JSONObject before = obd("getScanCodeListBefore");
        assertEquals(0, before.getInt("code"));
        // The before step reports the protocol as found.
        assertTrue(before.getJSONObject("data").getBoolean("protocol"));
        JSONObject after = obd("getScanCodeListAfter", "{\"type\":1}");
        assertEquals(0, after.getInt("code"));
        // Unlike faultcode, the after step with type 1 keeps a record for the maker's code P1101
        // too, returned here in code order.
        assertEquals(3, after.getJSONObject("data").getInt("count"));
        List<String> recordCodes = new ArrayList<>();
        JSONArray records = after.getJSONObject("data").getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            recordCodes.add(records.getJSONObject(i).getString("code"));
        }
        assertEquals("[P0300, P0420, P1101]", recordCodes.toString());

        // After clearing, the same pair finds nothing left: no data.
        assertTrue(obd("clearCode").getBoolean("data"));
        assertEquals(0, obd("getScanCodeListBefore").getInt("code"));
        // With no codes left, the after step's data comes back null.
        assertTrue(obd("getScanCodeListAfter", "{\"type\":1}").isNull("data"));
    }

    @Test
    public void readinessStreamsAndFreezeFrame() throws Exception {
        // The last four values are the raw.F401 bytes 82 07 65 04 written in decimal, 0x82 being
        // 130.
        assertEquals("[65,1,130,7,101,4]", obd("readystate").getJSONArray("data").toString());
        // Monitor status: the MIL is on with 2 codes.
        JSONArray monitors = obd("smoketest").getJSONArray("data");
        // The first monitor joins title and content into MIL ON.
        assertEquals("MIL ON", monitors.getJSONObject(0).getString("title") + " " + monitors.getJSONObject(0).getString("content"));
        // The second monitor's content is the number of stored codes, as text.
        assertEquals("2", monitors.getJSONObject(1).getString("content"));

        JSONArray items = obd("queryFlowListItem").getJSONArray("data");
        // One item for each stream line of the car.
        assertEquals(2, items.length());
        JSONObject rpm = items.getJSONObject(0);
        assertEquals("Engine speed", rpm.getString("title"));
        assertEquals("rpm", rpm.getString("symbol"));
        // The index field F40C0000 comes back as four hex bytes separated by commas.
        assertEquals("0xF4,0x0C,0x00,0x00", rpm.getString("index"));
        // Reading the item by that index returns the pid.F40C value, 1500.
        assertEquals("1500", obd("readFlowItem", "\"" + rpm.getString("index") + "\"").getString("data"));

        JSONArray frame = obd("fframe").getJSONArray("data");
        assertEquals(1, frame.length());
        assertEquals("Coolant temperature", frame.getJSONObject(0).getString("title"));
        assertEquals("95", frame.getJSONObject(0).getString("content"));
        // The freeze item's own index reads back the same frozen value, 95.
        assertEquals("95", obd("fframe_item", "\"" + frame.getJSONObject(0).getString("index") + "\"").getString("data"));
    }

    @Test
    public void firmwareUpdateHoldsOtherCommandsAndRestartsTheAdapter() throws Exception {
        JSONObject init = obd("initFirmwareUpdate");
        assertEquals(0, init.getInt("code"));
        // The init step answers with an empty data object.
        assertEquals(0, init.getJSONObject("data").length());

        // The worker is held answering a coolant read while vin, battery and hardware_update queue
        // up: putting hardware_update flags the update, so vin is refused and battery goes on.
        CountDownLatch hold = new CountDownLatch(1);
        // sendPluginResult blocks until hold opens, so the worker stays busy with the coolant
        // reply while the three commands below queue behind it.
        CallbackContext held = new CallbackContext("held", activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // The plugin is called directly so that the blocking callback, not the helpers' collector,
        // receives the coolant result.
        activity.appView.getPluginManager().getPlugin("MessagePlugin").execute("ObdMessage", "[{\"func\":\"coolant\"}]", held);
        List<JSONObject> vin = send("ObdMessage", "{\"func\":\"vin\"}");
        List<JSONObject> battery = send("ObdMessage", "{\"func\":\"battery\"}");
        List<JSONObject> update = send("ObdMessage", "{\"func\":\"hardware_update\"}");
        // Opening hold lets the worker move on to the queued commands.
        hold.countDown();
        assertEquals("Update Hardware...", await(vin, 1).getString("msg"));
        assertEquals("13.80", await(battery, 1).getString("data"));
        // 512 of the bin's 1024 bytes, all of them, then done.
        assertEquals(50.0, await(update, 1).getDouble("data"), 0.01);
        assertEquals(100.0, await(update, 2).getDouble("data"), 0.01);
        assertEquals(0, await(update, 3).getInt("code"));
        // The third reply in the list carries 100 as its data as well.
        assertEquals(100, update.get(2).getInt("data"));

        // The adapter restarts after the write: commands fail until it is connected again.
        assertEquals(1, obd("coolant").getInt("code"));
        connect();
        assertEquals("77", obd("coolant").getString("data"));
        // The adapter now runs that bin: nothing to update.
        assertEquals(false, obd("hardware_update").get("data"));
    }

    @Test
    public void vehicleMessageAnswersFromTheDtcDatabase() throws Exception {
        JSONArray systems = first("VehicleMessage", "{\"func\":\"getSystems\"}").getJSONArray("data");
        // Four systems, the third being Powertrain with three entries in its infoList.
        assertEquals(4, systems.length());
        assertEquals("Powertrain", systems.getJSONObject(2).getString("name"));
        assertEquals(3, systems.getJSONObject(2).getJSONArray("infoList").length());

        // The subsystem is named by a plain string, and its records come back as an array.
        JSONArray misfire = first("VehicleMessage", "{\"func\":\"getRecordsBySubSytem\",\"data\":\"Ignition system or misfire\"}").getJSONArray("data");
        assertEquals(1, misfire.length());
        assertEquals("P0300", misfire.getJSONObject(0).getString("code"));

        JSONObject count = first("VehicleMessage", "{\"func\":\"getSubsystemCount\"}").getJSONObject("data");
        // The two counts, 7 and 8, come back under first and second.
        assertEquals(7, count.getInt("first"));
        assertEquals(8, count.getInt("second"));

        // The stored codes of the car, with the generic records.
        JSONArray scan = first("VehicleMessage", "{\"func\":\"getScanCodeList\"}").getJSONArray("data");
        // One entry comes back, placed under Powertrain.
        assertEquals(1, scan.length());
        assertEquals("Powertrain", scan.getJSONObject(0).getString("system"));
    }
}
