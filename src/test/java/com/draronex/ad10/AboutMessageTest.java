/*
 * Drives the AboutMessage plugin the way the page calls it and checks the answers from the local
 * server. Func 01 compares the installed build (code 242) with the offered one (243, "2.4.3"), and
 * 05 sets the remind state that decides whether a manual 01 reaches the server. Func 02 downloads
 * the package and starts the install once installs are allowed, 03 posts feedback, and readBoxInfo
 * reports the adapter and firmware file versions only while a link is up. about waits for its
 * first result; remind only fires.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.nio.file.Files;

/**
 * AboutMessage's version check and remind state, the update it installs, the feedback it posts
 * and the adapter's versions.
 */
public class AboutMessageTest extends ServerCase {

    /**
     * The request is built as a string because first parses its args itself. It returns the first
     * result within 20 s and fails if none came.
     */
    private JSONObject about(String func, Object data) throws Exception {
        return first("AboutMessage", new JSONObject().put("func", func).put("data", data).toString());
    }

    /**
     * A wait of 0 means no result is collected here; only the later checks show the new state.
     */
    private void remind(String state) throws Exception {
        PageRun.call(activity, "AboutMessage", new JSONObject().put("func", "05").put("data", state), 0);
    }

    @Test
    public void checksTheVersionPostsFeedbackAndNeedsTheAdapterForItsVersions() throws Exception {
        // Data "1" is the automatic check. Code is this build; SCode and SVName are what the
        // server offers.
        JSONObject v = about("01", "1").getJSONObject("data");
        assertEquals(242, v.getInt("Code"));
        assertEquals(243, v.getInt("SCode"));
        assertEquals("2.4.3", v.getString("SVName"));
        assertEquals(0, about("03", new JSONObject().put("content", "fine").put("email", "a@test.example")).getInt("code"));
        // No adapter is linked in this test, so readBoxInfo answers code 1 with the not-found
        // text.
        JSONObject box = about("readBoxInfo", 0);
        assertEquals(1, box.getInt("code"));
        assertEquals(activity.getString(R.string.text_bluetooth_notfind), box.getString("msg"));
    }

    @Test
    public void aManualCheckStaysOfflineOnlyWhileThisBuildIsToRemind() throws Exception {
        remind("1");
        // While remind is "1", a manual check (data "0") answers code 1 and reports the installed
        // 242 as SCode, whereas the automatic check still sees 243.
        JSONObject manual = about("01", "0");
        assertEquals(1, manual.getInt("code"));
        assertEquals(242, manual.getJSONObject("data").getInt("SCode"));
        assertEquals(243, about("01", "1").getJSONObject("data").getInt("SCode"));
        remind("0");
        // After remind "0" the manual check reaches the server again.
        assertEquals(243, about("01", "0").getJSONObject("data").getInt("SCode"));
    }

    @Test
    public void theUpdateIsDownloadedAndInstalledOnceInstallsAreAllowed() throws Exception {
        // Installs from unknown sources are not yet allowed. The dialog that follows the download
        // asks for that, and its positive button opens the unknown-sources settings for this
        // package.
        assertEquals(0, about("02", 0).getInt("code"));
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_app_install), shadowOf(ask).getTitle().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageRun.idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so the queue is drained until the settings
        // intent turns up.
        while (!Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("package:com.draronex.ad10", settings.getDataString());

        // With installs allowed, the same call must end in a VIEW intent for the downloaded
        // package.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        about("02", 0);
        Intent[] install = new Intent[1];
        until(() -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            // Polls the started-activity queue and keeps the first VIEW intent it meets, skipping
            // any other intent.
            install[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : install[0];
            return install[0] != null;
        }, 20000);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file the app saved must equal the server's 2.4.3 package byte for byte.
        byte[] apk = new URL(SERVER + "/download/ad10-2.4.3.apk").openStream().readAllBytes();
        assertArrayEquals(apk, Files.readAllBytes(MainApplication.helper.file.toPath()));
    }

    @Test
    public void readsTheAdapterAndFirmwareFileVersions() throws Exception {
        // The vehicle file's version line "V3.07" is expected back as boxVersion "3.07";
        // binFileVersion "2.05" does not come from this file.
        vehicle("version=AD10_BLE_OBD V3.07", "serial=AD10X", "status=1", "voltage=12.1");
        try {
            connect();
            JSONObject box = about("readBoxInfo", 0).getJSONObject("data");
            assertEquals("3.07", box.getString("boxVersion"));
            assertEquals("2.05", box.getString("binFileVersion"));
        } finally {
            // Runs even when an assert fails, so the next test starts without a link.
            disconnect();
        }
    }
}
