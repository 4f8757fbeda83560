/*
 * Drives PermissionMessage and UserMessage through AdapterLink's send and first, against
 * Robolectric's shadow LocationManager and its permission state. onWork registers first; its list
 * gains entries later, one for each report of whether a location is ready. checkLocationPermission
 * and openLocationPermission answer directly, and they start locating when allowed. fix feeds in a
 * location and idles the looper, so the callbacks have run before the next assertion.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * PermissionMessage onWork hears, through its kept callback, whether a location is ready once
 * checkLocationPermission or openLocationPermission started locating; UserMessage 08 returns it.
 */
public class PermissionMessageTest extends AdapterLink {

    /**
     * Fine and coarse location, which these tests deny and answer together.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Returns the live list that onWork's later answers land in; finding it empty straight away
     * shows that onWork answers nothing at once.
     */
    private List<JSONObject> onWork() throws Exception {
        List<JSONObject> work = send("PermissionMessage", "{\"func\":\"onWork\"}");
        assertEquals(0, size(work));
        return work;
    }

    private JSONObject permission(String func) throws Exception {
        return first("PermissionMessage", "{\"func\":\"" + func + "\"}");
    }

    /**
     * Stamps the fix with the current elapsed-realtime clock, then idles the main looper so that
     * listeners registered by the locating code receive it before this method returns.
     */
    private void fix(double lat, double lon) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        PageRun.idle(0);
    }

    @Test
    public void onWorkGetsCodeZeroOnceALocationIsKnownAndUserMessage08ReturnsIt() throws Exception {
        List<JSONObject> work = onWork();
        JSONObject check = permission("checkLocationPermission");
        assertEquals(0, check.getInt("code"));
        assertTrue(check.getBoolean("data"));
        // Before any fix, UserMessage 08 answers code 1 and onWork has heard nothing yet, so a
        // granted check does not by itself report a location.
        assertEquals(1, first("UserMessage", "{\"func\":\"08\"}").getInt("code"));
        assertEquals(0, size(work));

        fix(48.1, 11.5);
        // The fix makes onWork's first entry code 0, and 08 then returns the same coordinates as
        // la and lo.
        assertEquals(0, await(work, 1).getInt("code"));
        JSONObject at = first("UserMessage", "{\"func\":\"08\"}").getJSONObject("data");
        assertEquals(48.1, at.getDouble("la"), 1e-9);
        assertEquals(11.5, at.getDouble("lo"), 1e-9);
    }

    @Test
    public void locationOffGivesCodeOneAndWithoutPermissionNothingStarts() throws Exception {
        List<JSONObject> work = onWork();
        // With permission held but location turned off, the check still answers 0, while onWork's
        // entry reports code 1.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        assertEquals(0, permission("checkLocationPermission").getInt("code"));
        assertEquals(1, await(work, 1).getInt("code"));

        // Denying both permissions makes the check answer code 1 with data false.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        JSONObject check = permission("checkLocationPermission");
        assertEquals(1, check.getInt("code"));
        assertFalse(check.getBoolean("data"));
        // Denied for good: the app's settings page opens instead of a request.
        permission("openLocationPermission");
        // With no rationale to show, the denial counts as final, so the app details settings
        // screen opens; onWork stays at its one earlier entry, which shows that locating did not
        // start.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals(1, size(work));
    }

    @Test
    public void openLocationPermissionAnswersTheUsersChoiceAndStartsLocatingOnceGranted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        // A rationale means the denial is not final, so openLocationPermission asks for the
        // permissions and waits for the answer instead of opening settings.
        for (String p : LOCATION) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        List<JSONObject> work = onWork();
        List<JSONObject> denied = send("PermissionMessage", "{\"func\":\"openLocationPermission\"}");
        // The reply comes only after the user's choice, which answerPermissions delivers.
        assertEquals(0, size(denied));
        answerPermissions(false, LOCATION);
        assertEquals(1, await(denied, 1).getInt("code"));

        List<JSONObject> granted = send("PermissionMessage", "{\"func\":\"openLocationPermission\"}");
        answerPermissions(true, LOCATION);
        // Granting answers code 0 and starts locating, so the next fix reaches onWork as code 0.
        assertEquals(0, await(granted, 1).getInt("code"));
        fix(40.4, -3.7);
        assertEquals(0, await(work, 1).getInt("code"));
    }
}
