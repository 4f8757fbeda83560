/*
 * Checks SettingMassage's functions through first and PageRun.call, reading their results, the
 * intents they start and the MobclickAgent log lines they write. Units live as a JSON array in
 * ACache under key_acache: 03 lists them, 04 changes one by id, and an older cached list is
 * upgraded to five entries when read. Language changes under 02 are checked with the adapter
 * connected, so the OBD core's language is checked as well.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draronex.common.ACache;
import com.peldatix.obdcore.ObdNewManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * SettingMassage's languages, units, debug flag, analytics event, web page and customer
 * service; the upgrade of an older four-unit list.
 */
public class SettingMessageTest extends ServerCase {

    /**
     * Wraps a func and its data into one request and returns the first answer.
     */
    private JSONObject setting(String func, Object data) throws Exception {
        return first("SettingMassage", new JSONObject().put("func", func).put("data", data).toString());
    }

    /**
     * Finds a unit by id rather than by position; an absent id throws AssertionError, so the test
     * fails with that id named.
     */
    private static JSONObject unit(JSONArray units, String id) throws Exception {
        for (int i = 0; i < units.length(); i++) {
            if (id.equals(units.getJSONObject(i).getString("id"))) {
                return units.getJSONObject(i);
            }
        }
        throw new AssertionError("no unit " + id);
    }

    @Test
    public void listsLanguagesSetsUnitsAndOpensPagesAndServices() throws Exception {
        // The language list is checked as text, so a German entry must serialize with these two
        // keys next to each other.
        assertTrue(setting("01", 0).getJSONArray("data").toString().contains("\"Language\":\"de\",\"Country\":\"DE\""));
        JSONArray units = setting("03", 0).getJSONArray("data");
        assertEquals(5, units.length());
        // JSONArray.toString escapes the slash, which is why the expected text has KM\/H.
        assertEquals("[\"MPH\",\"KM\\/H\"]", unit(units, "03").getJSONArray("values").toString());
        assertEquals(0, setting("04", new JSONObject().put("id", "03").put("unit", "KM/H")).getInt("code"));
        assertEquals("KM/H", unit(setting("03", 0).getJSONArray("data"), "03").getString("value"));
        // An id that is not in the list answers code 1.
        assertEquals(1, setting("04", new JSONObject().put("id", "09").put("unit", "x")).getInt("code"));
        assertEquals(0, setting("isDebug", 0).getInt("code"));

        // PageRun.call is used where the answer is not needed; the event is checked through the
        // analytics log instead, whose message begins with the event key.
        PageRun.call(activity, "SettingMassage", new JSONObject("{\"func\":\"WCB_Statistical_Data\",\"data\":{\"key\":\"tapUnits\",\"other\":\"o\"}}"), 0);
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.startsWith("tapUnits ")));
        PageRun.call(activity, "SettingMassage", new JSONObject("{\"func\":\"openUrl\",\"data\":{\"openUrl\":\"https://example.org/a\"}}"), 0);
        Intent web = shadowOf(activity).getNextStartedActivity();
        // Startup also starts activities, so intents are taken in order until the WebViewActivity
        // one turns up.
        while (!WebViewActivity.class.getName().equals(web.getComponent().getClassName())) {
            web = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("https://example.org/a", web.getStringExtra("url"));
        // Customer service answers -1 and still logs its analytics event.
        assertEquals(-1, setting("callCustomerService", 0).getInt("code"));
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.startsWith("OnlineService ")));
    }

    @Test
    public void anOlderFourUnitListGainsTheFuelUnit() throws Exception {
        // The cached list has only four units and holds KM as the chosen value for 01.
        ACache.get(activity).put("key_acache", "[{\"id\":\"01\",\"values\":[\"MILE\",\"KM\"],\"value\":\"KM\"},{\"id\":\"02\",\"values\":[\"℉\",\"℃\"]},"
                + "{\"id\":\"03\",\"values\":[\"MPH\",\"KM/H\"]},{\"id\":\"04\",\"values\":[\"PSI\",\"KPA\"]}]");
        JSONArray units = setting("03", 0).getJSONArray("data");
        assertEquals(5, units.length());
        assertEquals("KM", unit(units, "01").getString("value"));
        // The upgrade appends the fuel unit last and without showName, keeps the value already
        // chosen for 01, and writes the five-entry list back to the cache.
        assertEquals("[\"gal\",\"L\"]", units.getJSONObject(4).getJSONArray("values").toString());
        assertFalse(units.getJSONObject(4).has("showName"));
        assertEquals(5, new JSONArray(ACache.get(activity).getAsString("key_acache")).length());
    }

    @Test
    public void aNewLanguageSwitchesTheObdCoreToo() throws Exception {
        try {
            // Connecting first means the language change has an OBD core manager to reach.
            connect();
            assertEquals(0, setting("02", new JSONObject().put("Language", "EN").put("Country", "US")).getInt("code"));
            assertEquals("EN", ACache.get(activity).getAsString("key_save_Locale"));
            // Each change stores the language code under key_save_Locale; after DE, the OBD core's
            // mCurrentLanguage, the application's changed flag and the de_DE locale all follow.
            assertEquals(0, setting("02", new JSONObject().put("Language", "DE").put("Country", "DE")).getInt("code"));
            assertEquals("DE", ReflectionHelpers.getField(ObdNewManager.getInstance(), "mCurrentLanguage"));
            assertTrue(MainApplication.getInstance().isLanguageChanged());
            assertEquals("de_DE", activity.getApplication().getResources().getConfiguration().locale.toString());
        } finally {
            // Disconnecting in finally points obdcore.vehicle back at the example vehicle file,
            // even when an assertion has failed.
            disconnect();
        }
    }
}
