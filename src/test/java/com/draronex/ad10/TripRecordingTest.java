/*
 * Drives trips through the ObdMessage RecordTime tick and checks what the recording code keeps.
 * Ticks run on real time through Thread.sleep, while the disconnect grace runs on the main
 * looper's clock, which idleFor advances. Each test mixes the two to land just before or just
 * after the 20 s mark. All trip state is static in MainApplication, TravelMgr and
 * BluetoothStateBroadcastReceive, so noTrip clears it before and after every test. Cars, sign-in
 * and the adapter link are set up through the same JSON message calls the tests check.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.draronex.common.BluetoothStateBroadcastReceive;
import com.draronex.manager.TravelMgr;
import com.draronex.model.RunAvgfuelModel;
import com.ralmezo.ad10.BluetoothHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

/**
 * RecordTime ticks start a trip with its route, an ACL disconnect ends and saves it after the
 * 20 s grace, and TripMessage lists and details it; RecordTimeRunAvgfuel's distance and
 * average; BluetoothStateBroadcastReceive's gap fill and Bluetooth off.
 */
public class TripRecordingTest extends AdapterLink {

    /** Example car: MAF template (0x10 = 3.52), 0x34 = 1.02, 42 km/h. */
    static final float FUEL_RATE = 3.52f / (14.64f * 1.02f * 0.725f) * 3.6f;

    /**
     * Runs both before and after each test, so a trip, its chart, the 200-slot tick history and
     * the receiver's gap counters never carry from one test into the next.
     */
    @Before
    @After
    public void noTrip() {
        TravelMgr.Companion.setRecording(false);
        TravelMgr.Companion.setAve(null);
        TravelMgr.Companion.setChartInfos(null);
        MainApplication.runAvgfuel = new RunAvgfuelModel();
        MainApplication.mAvgDatas = new RunAvgfuelModel[200];
        MainApplication.mBaseList.clear();
        BluetoothStateBroadcastReceive.isEndTravel = false;
        BluetoothStateBroadcastReceive.runNumCount = 0;
        BluetoothStateBroadcastReceive.mTravelEntity = null;
    }

    /** Registers and signs in a new user (UserMessage 02, 01); returns the userid. */
    static String login(MainActivity a) throws Exception {
        // nanoTime keeps each address new, so register (02) never meets an existing account; both
        // calls wait up to 20 s for their answer.
        String email = "trip" + System.nanoTime() + "@example.com";
        PageRun.call(a, "UserMessage", new JSONObject("{\"func\":\"02\",\"data\":{\"name\":\"Trip\",\"email\":\""
                + email + "\",\"pwd\":\"pw\",\"region\":\"DE\"}}"), 20000);
        return PageRun.call(a, "UserMessage", new JSONObject("{\"func\":\"01\",\"data\":{\"name\":\"" + email
                + "\",\"pwd\":\"pw\"}}"), 20000).get(0).getJSONObject("data").getString("userid");
    }

    /** BluetoothMessage 02 finds and connects the adapter, 05 enters the car's system. */
    private void connect02() throws Exception {
        // Dropping any link first makes 02 search and connect afresh instead of finding the
        // adapter already linked.
        BluetoothHelper.disConnect();
        openChannel();
        // n is taken before 02, so awaiting n + 2 waits past the 02 answer for the 05 answer,
        // whose data must say connect.
        int n = size(channel);
        assertEquals(0, first("BluetoothMessage", "{\"func\":\"02\"}").getInt("code"));
        send("BluetoothMessage", "{\"func\":\"05\"}");
        assertTrue(await(channel, n + 2).getJSONObject("data").getBoolean("connect"));
    }

    private JSONObject tick(String args) throws Exception {
        // args starts with its own comma, as in the 1.5L call below; an empty string sends a bare
        // tick, and the result is the tick's data object.
        return first("ObdMessage", "{\"func\":\"RecordTime\"" + args + "}").getJSONObject("data");
    }

    private void acl(String action) throws Exception {
        // The receiver reads the device from EXTRA_DEVICE; idle(0) then runs what the broadcast
        // posted before the test goes on.
        Intent i = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, PageRun.device());
        activity.sendBroadcast(i);
        PageRun.idle(0);
    }

    private static void idleFor(long ms) {
        // Moves the main looper's clock by ms and runs the tasks that fall due by then, which is
        // how the 20 s disconnect grace is crossed without waiting through it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksRecordATripThatADisconnectSavesAfterTheGraceAndTripMessageReturns() throws Exception {
        // These PID values set the maxima the details must report: 90 for coolant, 812 for F40C
        // and 3000 for F40D, while F410 and F434 feed the fuel rate.
        vehicle("protocol=1", "pid.F405=90", "pid.F40C=812", "pid.F40D=3000", "pid.F410=3.52", "pid.F434=1.02",
                "stream=Coolant temperature|°C|F405|F4050000|", "stream=Engine speed|rpm|F40C|F40C0000|",
                "stream=Vehicle speed|km/h|F40D|F40D0000|", "stream=Air flow rate|g/s|F410|F4100000|",
                "stream=Equivalence ratio||F434|F4340000|");
        String uid = login(activity);
        // The trip takes its carInfo from this current car, checked by myuuid and userid below.
        first("VehicleMessage", "{\"func\":\"setCurrentCar\",\"data\":{\"myuuid\":\"car-1\",\"userid\":\"" + uid
                + "\",\"standard\":\"CAN\"}}");
        connect02();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        int ticks = 0, points = 0;
        // Stops once the running distance passes 0.6, so the trip is long enough for the mileage
        // check, or after at most 40 ticks.
        while (ticks < 40 && (TravelMgr.Companion.getAve() == null || TravelMgr.Companion.getAve().totalDistance < 0.6f)) {
            tick("");
            ticks++;
            // Fixes are fed only while recording, so the route length below equals points; each
            // fix steps 0.001 in latitude from 52.5 and advances the clock 1 s.
            if (TravelMgr.Companion.getRecording()) {
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(52.5 + points++ * 0.001);
                l.setLongitude(13.4);
                l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(lm).simulateLocation(l);
                idleFor(1000);
            }
        }
        assertTrue(points > 0);

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // 19.9 s leaves the grace 0.1 s short; the real sleep gives any save that did start on
        // another thread time to clear recording before the check.
        idleFor(19900);
        Thread.sleep(300);
        assertTrue("saved before the grace ended", TravelMgr.Companion.getRecording());
        // Another 0.2 s crosses the 20 s mark, and ave turning null shows the trip was saved and
        // closed.
        idleFor(200);
        until(() -> TravelMgr.Companion.getAve() == null, 5000);
        assertFalse(TravelMgr.Companion.getRecording());

        // The single trip falls in one month, and that month keys both the list and the
        // statistics.
        JSONArray months = first("TripMessage", "{\"func\":\"getMonth\"}").getJSONArray("data");
        assertEquals(1, months.length());
        JSONObject list = first("TripMessage", "{\"func\":\"getDataByMonth\",\"data\":{\"month\":\"" + months.get(0) + "\"}}");
        assertEquals(1, list.getInt("total"));
        JSONObject trip = list.getJSONArray("data").getJSONObject(0);
        assertTrue(trip.getDouble("mileage") > 0.6);
        assertEquals("car-1", trip.getJSONObject("carInfo").getString("myuuid"));
        JSONObject stats = first("TripMessage", "{\"func\":\"getMonthStatistics\",\"data\":\"" + months.get(0) + "\"}");
        assertEquals(1, stats.getJSONObject("data").getInt("drivingCount"));

        JSONObject d = first("TripMessage", "{\"func\":\"getTripDetails\",\"data\":\"" + trip.getString("_ID") + "\"}").getJSONObject("data");
        JSONArray route = d.getJSONArray("route");
        assertEquals(points, route.length());
        assertEquals(52.5, route.getJSONObject(0).getDouble("latitude"), 1e-9);
        assertEquals(uid, d.getJSONObject("carInfo").getString("userid"));
        assertEquals(812, d.getJSONObject("performanData").getDouble("maxRouteSpeed"), 0.01);
        assertEquals(3000, d.getJSONObject("performanData").getDouble("maxVelocity"), 0.01);
        assertEquals(90, d.getJSONObject("performanData").getDouble("maxTemperature"), 0.01);
        // The chart holds one entry fewer than the ticks sent, so the tick that starts the trip
        // adds none.
        assertEquals(ticks - 1, d.getJSONArray("chartInfos").length());
    }

    @Test
    public void eachTickAddsDistanceAndFuelOverItsIntervalAndAveragesPer100Km() throws Exception {
        // The first tick only sets lastTime, so t is the base of the first interval and count
        // stays 0 until the next tick.
        connect();
        tick("");
        long t = MainApplication.runAvgfuel.lastTime;
        double dist = 0, fuel = 0, rate = 0;
        JSONObject m = null;
        for (int i = 0; i < 3; i++) {
            // At 42 km/h a tick must come over 86 ms after the last to pass calcAve's 0.001 km.
            Thread.sleep(150);
            m = tick("");
            // h is the interval in hours: 150 ms gives about 4.17e-5 h, which is 0.00175 km at 42
            // km/h.
            double h = (m.getLong("lastTime") - t) / 3600000.0;
            t = m.getLong("lastTime");
            dist += h * 42;
            // Fuel averages the rate at both ends of the interval, and the rate is 0 before the
            // first interval, so that interval adds only half: 1.1705 / 2 × 4.17e-5 ≈ 2.44e-5.
            fuel += (rate + FUEL_RATE) / 2 * h;
            rate = FUEL_RATE;
            assertEquals(dist, m.getDouble("totalDistance"), 1e-5);
            assertEquals(fuel, m.getDouble("totalfuelCons"), 1e-6);
            // With no displace sent the divisor is 1.002222; the last tick checks that the divisor
            // follows the displace it sends.
            assertEquals(fuel / dist / 1.002222 * 100, m.getDouble("run_avgfuel"), 1e-3);
        }
        // Three counted intervals, because the first tick is not counted.
        assertEquals(3, m.getInt("count"));
        // A 1.5 l engine divides by 1.302222 instead.
        m = tick(",\"data\":{\"displace\":\"1.5L\"}");
        assertEquals(m.getDouble("totalfuelCons") / m.getDouble("totalDistance") / 1.302222 * 100, m.getDouble("run_avgfuel"), 1e-3);
    }

    @Test
    public void reconnectWithinTheGraceFillsTheGapAndBluetoothOffEndsAtOnce() throws Exception {
        connect();
        // The third tick comes 2.1 s after the second: avgCount (whole seconds per tick) becomes 1.
        tick("");
        tick("");
        Thread.sleep(2100);
        tick("");
        RunAvgfuelModel run = MainApplication.runAvgfuel;
        float avgCount = run.avgCount;
        assertEquals(1, avgCount, 0);
        long runTime = run.runTime;
        float distance = run.totalDistance;
        // Disconnecting, waiting 4.1 s of real time and reconnecting within the grace makes
        // runTime grow by the whole gap.
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        Thread.sleep(4100);
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        long delta = run.runTime - runTime;
        assertTrue(delta >= 4100 && delta < 20000);
        // Example: a 4100 ms gap gives 4.1 / 2 / 1 = 2.05, so 2 ticks are filled.
        int fill = (int) (delta / 1000f / 2 / avgCount);
        assertTrue(fill > 1 && fill <= run.count);
        assertEquals(fill, BluetoothStateBroadcastReceive.runNumCount);
        // The gap gets the distance of the ticks kept before it: the newest minus the one fill - 1 back.
        float gap = MainApplication.mAvgDatas[run.count - 1].totalDistance - MainApplication.mAvgDatas[run.count - fill].totalDistance;
        assertTrue(gap > 0);
        assertEquals(distance + gap, run.totalDistance, 1e-6);
        assertEquals(0, run.startTime);
        // 21 s on the looper clock is past the grace, yet the reconnect must have cancelled the
        // end, so runAvgfuel is still the same object.
        idleFor(21000);
        Thread.sleep(300);
        assertSame("the trip ended although the link came back", run, MainApplication.runAvgfuel);

        // The next tick counts its distance twice.
        float before = run.totalDistance;
        long t = run.lastTime;
        JSONObject m = tick("");
        assertEquals(2 * (m.getLong("lastTime") - t) / 3600000.0 * 42, m.getDouble("totalDistance") - before, 1e-5);

        // Bluetooth off ends the trip at once, with no grace: runAvgfuel is swapped for a new
        // object and the link drops.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        PageRun.idle(0);
        until(() -> MainApplication.runAvgfuel != run, 5000);
        assertFalse(BluetoothHelper.getInstance().isConnect());
        // That trip was too short to save, and its recording ends with it.
        Thread.sleep(300);
        assertFalse(TravelMgr.Companion.getRecording());
    }
}
