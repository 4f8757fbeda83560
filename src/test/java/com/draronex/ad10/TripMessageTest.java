/*
 * Saves trips straight into TravelMgr for the user signed in before each test, and for one other
 * user, then reads them back through TripMessage. getMonth lists the signed-in user's months.
 * getDataByMonth lists one trip per start minute, newest first, and getMonthStatistics sums the
 * month and averages it. getTripDetails fails both for unknown ids and for another user's trips.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draronex.manager.TravelEntity;
import com.draronex.manager.TravelMgr;
import com.draronex.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * TripMessage over trips TravelMgr saved for the signed-in user (the recorded trip's
 * whole path is in TripRecordingTest): trips starting in the same minute are listed once, newest
 * first; the month's statistics count every trip and average the per-trip averages unweighted.
 */
public class TripMessageTest extends AppTest {

    /**
     * Set by signIn before each test; trips saved under this id are visible to TripMessage, and
     * the other user's are not.
     */
    private String uid;

    @Before
    public void signIn() throws Exception {
        uid = TripRecordingTest.login(activity);
    }

    /**
     * The month key is the first seven characters of the start time, its year and month; km,
     * litres and per100 fill the mileage, the fuel used and the fuel per 100 km.
     */
    private static void save(String user, String id, String start, float km, float litres, float per100) {
        TravelEntity e = new TravelEntity();
        e.set_ID(id);
        e.setStartTime(start);
        e.setMonth(start.substring(0, 7));
        e.setMileage(km);
        e.setOilConsumption(litres);
        e.setOilConsumptionH(per100);
        User u = new User();
        u.userid = user;
        e.setUserInfo(u);
        TravelMgr.Companion.getIns().saveDB(e);
    }

    private JSONObject trip(String func, String data) throws Exception {
        return first("TripMessage", "{\"func\":\"" + func + "\",\"data\":" + data + "}");
    }

    @Test
    public void sameMinuteTripsShowOnceNewestFirstAndStatisticsAverageEveryTrip() throws Exception {
        // The first two trips start within the same minute, the third starts later that month, the
        // fourth falls in the next month, and the fifth belongs to another user.
        save(uid, "1000", "2024-03-05 10:15:10", 10, 1, 6);
        save(uid, "2000", "2024-03-05 10:15:50", 20, 2, 10);
        save(uid, "3000", "2024-03-05 11:00:00", 30, 3, 8);
        save(uid, "4000", "2024-04-01 08:00:00", 5, 0.5f, 7);
        save("someone-else", "5000", "2024-03-06 09:00:00", 50, 5, 20);

        JSONArray months = first("TripMessage", "{\"func\":\"getMonth\"}").getJSONArray("data");
        // Compared as sets, so the order is not checked; the other user's month does not appear.
        assertEquals(new HashSet<>(Arrays.asList("2024-03", "2024-04")), new HashSet<>(Arrays.asList(months.getString(0), months.getString(1))));
        assertEquals(2, months.length());

        JSONObject list = trip("getDataByMonth", "{\"month\":\"2024-03\"}");
        // The month's three trips fall in two distinct minutes, so total is 2: 3000 comes first,
        // then 1000, and 2000 is dropped because it shares 1000's minute.
        assertEquals(2, list.getInt("total"));
        assertEquals("3000", list.getJSONArray("data").getJSONObject(0).getString("_ID"));
        assertEquals("1000", list.getJSONArray("data").getJSONObject(1).getString("_ID"));

        JSONObject stats = trip("getMonthStatistics", "\"2024-03\"").getJSONObject("data");
        // Statistics count every trip, including the one dropped from the list: 10+20+30 gives 60
        // km, 1+2+3 gives 6 litres, and (6+10+8)/3 gives 8 per 100 km; weighting by distance would
        // give about 8.33 instead.
        assertEquals(3, stats.getInt("drivingCount"));
        assertEquals(60, stats.getDouble("odometer"), 1e-4);
        assertEquals(6, stats.getDouble("monthOilConsumption"), 1e-4);
        assertEquals(8, stats.getDouble("averOilConsumption"), 1e-4);
    }

    @Test
    public void emptyMonthUnknownTripAndAnotherUsersTripFail() throws Exception {
        save(uid, "1000", "2024-03-05 10:15:10", 10, 1, 6);
        save("someone-else", "5000", "2024-03-06 09:00:00", 50, 5, 20);
        // A month with no trips answers code 1 with total 0, and its statistics answer code 1 with
        // no data.
        JSONObject list = trip("getDataByMonth", "{\"month\":\"2024-05\"}");
        assertEquals(1, list.getInt("code"));
        assertEquals(0, list.getInt("total"));
        JSONObject stats = trip("getMonthStatistics", "\"2024-05\"");
        assertEquals(1, stats.getInt("code"));
        assertFalse(stats.has("data"));
        // 9999 matches no trip and 5000 belongs to another user, so both requests fail.
        assertEquals("FAIL", trip("getTripDetails", "\"9999\"").getString("msg"));
        assertEquals("FAIL", trip("getTripDetails", "\"5000\"").getString("msg"));
    }
}
