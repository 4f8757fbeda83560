/*
 * Checks the VehicleMessage car calls against the server and the device cache. Cars are cached in
 * the my_vehicles_cache preferences under cars_ plus the userid. getCars merges that cache with
 * the server's list, which the second and third tests set up by editing or clearing the cache. The
 * current car is kept per user and feeds the carInfo of saved trips. The last test shows a scanned
 * protocol being written back to the current car's standard.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldatix.obdcore.ObdNewManager;
import com.draronex.common.ObdProtocol;
import com.draronex.manager.TravelMgr;
import com.draronex.model.RunAvgfuelModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * VehicleMessage's cars, kept on the web API stand-in and per user on the device.
 */
public class VehicleMessageTest extends ServerCase {

    private JSONObject veh(String func, Object data) throws Exception {
        // Building the message with JSONObject.put lets data be a number, string or object and
        // keeps it quoted correctly.
        return first("VehicleMessage", new JSONObject().put("func", func).put("data", data).toString());
    }

    private JSONObject addCar(String name) throws Exception {
        JSONObject r = veh("addCar", new JSONObject().put("name", name));
        assertEquals(0, r.getInt("code"));
        // Gson writes the server's JSONObject with its one field, as on a device.
        return r.getJSONObject("data").getJSONObject("nameValuePairs");
    }

    private static JSONArray serverCars(String userid) throws Exception {
        return get("/car/searchByUserId/" + userid).getJSONArray("data");
    }

    @Test
    public void addListChooseUpdateDeleteAndScanAVin() throws Exception {
        // newUser signs the user in, so every car added after it takes that userid.
        String userid = newUser().getJSONObject("data").getString("userid");
        JSONObject golf = addCar("Golf");
        assertEquals(userid, golf.getString("userid"));
        // A new car's standard is the protocol name for the OBD manager's current type.
        assertEquals(ObdProtocol.getProtocolByIndex(ObdNewManager.getInstance().getObdTypeCurrent()), golf.getString("standard"));
        JSONObject polo = addCar("Polo");
        JSONArray cars = veh("getCars", 0).getJSONArray("data");
        assertEquals(2, cars.length());
        // getCars keeps the order cars were added in, and the first car added becomes current.
        assertEquals(golf.getString("_id"), cars.getJSONObject(0).getString("_id"));
        assertEquals("Golf", veh("getCurrentCar", 0).getJSONObject("data").getString("name"));

        // setCurrentCar and updateCar take the whole car object; put renames polo in place before
        // updateCar sends it.
        assertEquals(0, veh("setCurrentCar", polo).getInt("code"));
        assertEquals("Polo", veh("getCurrentCar", 0).getJSONObject("data").getString("name"));
        assertEquals(0, veh("updateCar", polo.put("name", "Polo GTI")).getInt("code"));
        // The server keeps the order cars were added in too, so index 1 is the renamed car.
        assertEquals("Polo GTI", serverCars(userid).getJSONObject(1).getString("name"));

        // Deleting needs both the server id and the device's myuuid; the current car then falls
        // back to Golf.
        JSONObject del = new JSONObject().put("vehid", polo.getString("_id")).put("myuuid", polo.getString("myuuid"));
        assertEquals(0, veh("delCar", del).getInt("code"));
        assertEquals(1, serverCars(userid).length());
        assertEquals(1, veh("getCars", 0).getJSONArray("data").length());
        assertEquals("Golf", veh("getCurrentCar", 0).getJSONObject("data").getString("name"));

        // OnlineScanVin answers with the decoded brand and year, and a VIN it cannot read answers
        // code 2.
        JSONObject vin = veh("OnlineScanVin", "WVWZZZ1KZAW000001").getJSONObject("data");
        assertEquals("Volkswagen", vin.getString("brand"));
        assertEquals(2010, vin.getInt("year"));
        assertEquals(2, veh("OnlineScanVin", "NOT-A-VIN").getInt("code"));
    }

    @Test
    public void getCarsAddsACarAddedOnAnotherPhone() throws Exception {
        String userid = newUser().getJSONObject("data").getString("userid");
        addCar("Golf");
        // After the first add the cache holds only Golf; putting that back after Polo is added
        // makes the device look like one that never saw Polo.
        SharedPreferences cache = activity.getSharedPreferences("my_vehicles_cache", Context.MODE_PRIVATE);
        String golfOnly = cache.getString("cars_" + userid, null);
        String polo = addCar("Polo").getString("_id");
        cache.edit().putString("cars_" + userid, golfOnly).commit();
        // Read twice, so the merged car is shown to be kept once and not added again on the next
        // read.
        for (int i = 0; i < 2; i++) {
            JSONArray cars = veh("getCars", 0).getJSONArray("data");
            assertEquals(2, cars.length());
            assertEquals(polo, cars.getJSONObject(1).getString("_id"));
        }
    }

    @Test
    public void carsStayWithTheirUserAcrossARestartAndAFreshInstallGetsThemWholeForItsTrips() throws Exception {
        String ann = newUser().getJSONObject("data").getString("email");
        JSONObject golf = new JSONObject().put("vin", "WVWZZZ1KZAW000001").put("brand", "Volkswagen")
                .put("country", "Germany").put("year", "2010").put("displace", "1.4T");
        // PageRun.start restarts the activity; another new user then has no cars, so getCars
        // answers code 1.
        String uuid = veh("addCar", golf).getJSONObject("data").getJSONObject("nameValuePairs").getString("myuuid");
        activity = PageRun.start();
        newUser();
        assertEquals(1, veh("getCars", 0).getInt("code"));
        // Signing back in as the first user brings that user's car back, matched by myuuid.
        first("UserMessage", "{\"func\":\"01\",\"data\":{\"name\":\"" + ann + "\",\"pwd\":\"secret\"}}");
        JSONArray cars = veh("getCars", 0).getJSONArray("data");
        assertEquals(1, cars.length());
        assertEquals(uuid, cars.getJSONObject(0).getString("myuuid"));

        // A fresh install: no cars cached, the server's come whole.
        activity.getSharedPreferences("my_vehicles_cache", Context.MODE_PRIVATE).edit().clear().commit();
        JSONObject car = veh("getCars", 0).getJSONArray("data").getJSONObject(0);
        for (String field : new String[]{"vin", "brand", "country", "year", "displace"}) {
            assertEquals(field, golf.getString(field), car.getString(field));
        }
        assertEquals("1.4T", veh("getCurrentCar", 0).getJSONObject("data").getString("displace"));
        // A minimal run is set as the active one; beginTravel then endTravel(true) saves it as a
        // trip whose carInfo must carry the server's fields.
        RunAvgfuelModel run = new RunAvgfuelModel();
        run.totalDistance = 1;
        run.lastTime = System.currentTimeMillis();
        TravelMgr.Companion.setAve(run);
        TravelMgr.Companion.getIns().beginTravel();
        TravelMgr.Companion.getIns().endTravel(true);
        String month = first("TripMessage", "{\"func\":\"getMonth\"}").getJSONArray("data").getString(0);
        JSONObject trip = first("TripMessage", "{\"func\":\"getDataByMonth\",\"data\":{\"month\":\"" + month + "\"}}")
                .getJSONArray("data").getJSONObject(0);
        JSONObject carInfo = first("TripMessage", "{\"func\":\"getTripDetails\",\"data\":\"" + trip.getString("_ID") + "\"}")
                .getJSONObject("data").getJSONObject("carInfo");
        assertEquals("WVWZZZ1KZAW000001", trip.getJSONObject("carInfo").getString("vin"));
        assertEquals("1.4T", carInfo.getString("displace"));
        assertEquals("2010", carInfo.getString("year"));
    }

    @Test
    public void aScanUpdatesTheCurrentCarsProtocol() throws Exception {
        // Protocol index 3 on the scanned adapter must reach the server as the car's standard.
        vehicle("protocol=3", "baud=500000", "serial=AD10X", "version=AD10_BLE_OBD V2.01", "voltage=12.4", "status=1");
        try {
            String userid = newUser().getJSONObject("data").getString("userid");
            addCar("Golf");
            veh("getCurrentCar", 0);
            connect();
            // A wait of 0 means the 05 answer is not awaited; until polls the server for up to 30
            // s instead.
            PageRun.call(activity, "BluetoothMessage", new JSONObject("{\"func\":\"05\"}"), 0);
            String ext500 = ObdProtocol.getProtocolByIndex(3);
            until(() -> ext500.equals(serverCars(userid).getJSONObject(0).optString("standard")), 30000);
            assertEquals(ext500, veh("getCurrentCar", 0).getJSONObject("data").getString("standard"));
        } finally {
            // Drops the link even when a check fails, so the adapter state does not reach other
            // tests.
            disconnect();
        }
    }
}
