/*
 * Checks the shared utilities through their public calls: zip packing and unpacking, MD5 hashing
 * and byte comparison, copying of bundled assets, device description and app restart, the EventBus
 * and permission helpers, OBD protocol lookup and the analytics event builder. Files are written
 * to fresh temporary directories. Robolectric shadows supply build info and record alarms, process
 * kills, started activities and permission requests. State held in singletons, such as the default
 * event bus's sticky event and the application's user, is reset before a test returns so later
 * tests start clean.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.draronex.common.FileHelper;
import com.draronex.common.FileMD5;
import com.draronex.common.ObdProtocol;
import com.draronex.common.SystemUtil;
import com.draronex.common.ZipUtil;
import com.draronex.model.User;
import com.draronex.utils.EventBusUtils;
import com.draronex.utils.EventCode;
import com.draronex.utils.EventMessage;
import com.draronex.utils.PermissionUtil;
import com.draronex.utils.UMManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The smaller helpers the code offers callers, through their public API.
 */
public class HelpersTest extends AppTest {

    /**
     * Creates missing parent folders first, so nested names such as logs/a.txt are written in one
     * call.
     */
    private static File write(File dir, String name, byte[] bytes) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    /**
     * Reads the whole file as UTF-8 text for comparison with the expected strings.
     */
    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void zipUtilPacksListsAndUnpacksOnlyInsideTheTarget() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File a = write(dir, "logs/a.txt", "alpha".getBytes());
        File b = write(dir, "logs/b.log", "beta".getBytes());
        new File(dir, "logs/empty").mkdirs();
        String zip = dir + "/logs.zip";
        // Files given as a list are stored under their own names only: the logs folder does not
        // appear in the entry names checked next.
        ZipUtil.zipFile(new ArrayList<>(Arrays.asList(a, b)), zip);
        assertEquals(Arrays.asList("a.txt", "b.log"), ZipUtil.getFileList(zip, true, true));
        // One entry is read by name straight from the archive without unpacking it.
        try (InputStream in = ZipUtil.getZipInputStream(zip, "b.log")) {
            assertEquals("beta", new String(in.readAllBytes()));
        }
        // The out folder does not exist yet; unpacking creates it.
        ZipUtil.unZip(zip, dir + "/out");
        assertEquals("alpha", read(new File(dir, "out/a.txt")));

        // a folder: its files under its name, an empty sub-folder as a folder entry
        ZipUtil.zip(dir + "/logs", dir + "/all.zip");
        // With the second flag false the list narrows to the folder entry of the empty sub-folder;
        // with it true, three entries come back.
        assertEquals(Collections.singletonList("logs/empty"), ZipUtil.getFileList(dir + "/all.zip", true, false));
        assertEquals(3, ZipUtil.getFileList(dir + "/all.zip", true, true).size());
        // sub-folders keep their place, so one name in two of them doesn't clash
        write(dir, "tree/x/n.txt", "x".getBytes());
        write(dir, "tree/y/n.txt", "y".getBytes());
        ZipUtil.zipFile(new ArrayList<>(Collections.singletonList(new File(dir, "tree"))), dir + "/tree.zip");
        ZipUtil.unZip(dir + "/tree.zip", dir + "/tree-out");
        // Reading y's copy at its own path shows the second n.txt did not overwrite the first.
        assertEquals("y", read(new File(dir, "tree-out/tree/y/n.txt")));

        // A null list ends without creating an archive and without throwing.
        ZipUtil.zipFile(null, dir + "/none.zip");
        assertFalse(new File(dir, "none.zip").exists());

        // The archive is built by hand with an entry named ../evil.txt, which would land beside
        // the out folder if its name were followed.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(dir + "/evil.zip"))) {
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write(1);
        }
        try {
            // Unpacking must stop with an IOException rather than write that entry.
            ZipUtil.unZip(dir + "/evil.zip", dir + "/out");
            fail("entry outside the target was unpacked");
        } catch (IOException expected) {
        }
        // Nothing reached the folder the entry's name points to.
        assertFalse(new File(dir, "evil.txt").exists());
    }

    @Test
    public void fileMd5HashesInUppercaseHexAndComparesEveryByte() throws Exception {
        File dir = Files.createTempDirectory("md5").toFile();
        File abc = write(dir, "abc", "abc".getBytes());
        // This is the standard MD5 digest of "abc", written in uppercase hexadecimal; the stream
        // overload gives the same digest.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", FileMD5.getMd5ByFile(abc));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", FileMD5.getMd5ByFile(new FileInputStream(abc)));
        // An empty file still hashes, to the standard MD5 of empty input.
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", FileMD5.getMd5ByFile(write(dir, "empty", new byte[0])));
        try {
            // A missing file throws FileNotFoundException instead of returning a value.
            FileMD5.getMd5ByFile(new File(dir, "missing"));
            fail();
        } catch (FileNotFoundException expected) {
        }

        File bin = write(dir, "fw1.bin", new byte[]{7, 0, 1, 2});
        // Equal contents compare true even though the file names differ.
        assertTrue(FileMD5.fileEqualsByte(bin, write(dir, "fw2.bin", new byte[]{7, 0, 1, 2})));
        assertFalse(FileMD5.fileEqualsByte(bin, write(dir, "fw3.bin", new byte[]{7, 0, 1, 3})));
        // A file that matches only as a prefix compares false, so length counts as well as bytes;
        // a missing file gives false rather than an exception.
        assertFalse(FileMD5.fileEqualsByte(bin, write(dir, "fw4.bin", new byte[]{7, 0, 1})));
        assertFalse(FileMD5.fileEqualsByte(bin, new File(dir, "missing")));
    }

    @Test
    public void fileHelperCopiesAssetsOutAndReturnsEmptyOnFailure() throws Exception {
        FileHelper helper = new FileHelper(activity);
        // The asset is copied out to the external cache folder under its own name, and the
        // returned path points at that copy.
        String path = helper.copyDataFile("ble_obd.bin");
        assertEquals(activity.getExternalCacheDir().getAbsolutePath() + "/ble_obd.bin", path);
        try (InputStream in = helper.getbin("ble_obd.bin")) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
        }
        // An empty name, a null name and an asset that does not exist all give an empty string
        // rather than a path or an exception.
        assertEquals("", helper.copyDataFile(""));
        assertEquals("", helper.copyDataFile(null));
        assertEquals("", helper.copyDataFile("no-such.bin"));

        File dir = Files.createTempDirectory("assets").toFile();
        // A folder of assets is copied into a target folder that does not exist yet, keeping each
        // file's name.
        FileHelper.copyAssetsFiles(activity, "obddata", dir + "/data");
        try (InputStream in = activity.getAssets().open("obddata/version.txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), read(new File(dir, "data/version.txt")));
        }
        // A single asset file goes to an exact target path, with the missing folders a/b created
        // on the way.
        FileHelper.copyAssetsFiles(activity, "html/yonghuxieyi_en.html", dir + "/a/b/en.html");
        assertTrue(new File(dir, "a/b/en.html").length() > 0);
    }

    @Test
    public void systemUtilDescribesThePhoneAndRestartsTheApp() {
        ShadowBuild.setBrand("Acme");
        ShadowBuild.setModel("X1");
        ShadowBuild.setVersionRelease("15");
        // Brand, model and release are joined after fixed labels with no separators, so the
        // expected text is built from the three values set just above.
        assertEquals("系统参数：手机厂商：Acme手机型号：X1Android系统版本号：15", SystemUtil.getResult());

        long before = System.currentTimeMillis();
        // The shadow records the kill instead of ending the test process, so the alarm left behind
        // can still be checked.
        SystemUtil.restart();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm is due about one second after the call: no earlier than 1000 ms after the time
        // taken before it, and no later than 1000 ms after now.
        assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // The pending intent relaunches MainActivity with the REBOOT extra set.
        assertEquals("reboot", launch.getStringExtra("REBOOT"));
    }

    /**
     * Public, with a public handler, so EventBus can find and call the method by reflection; it
     * keeps only each event's data.
     */
    public static class Subscriber {
        final List<Object> got = new ArrayList<>();

        /**
         * Sticky, so it also receives a sticky event that was posted before this subscriber
         * registered.
         */
        @Subscribe(sticky = true)
        public void on(EventMessage<?> e) {
            got.add(e.getData());
        }
    }

    @Test
    public void eventBusCheckPermissionsEventMakesTheActivityAskForBlePermissions() {
        // Denying one of the five BLE permissions is enough for the whole set to count as not
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        String[] ble = PermissionUtil.getBlePermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT), Arrays.asList(ble));
        assertFalse(PermissionUtil.checkPermission(activity, ble));
        assertTrue(PermissionUtil.checkPermission(activity, PermissionUtil.PERMS_CAMERA));

        EventBusUtils.register(activity); // registered already: no error
        // The activity answers this event code by asking for permissions with the BLE request
        // code.
        EventBusUtils.post(new EventMessage<>(EventCode.EVENT_CHECK_PERMISSIONS, ""));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionUtil.REQUEST_BLE_LOCATION_CODE, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));

        // A second unregister is tolerated, and once unregistered the activity no longer reacts:
        // the last request stays the very same object.
        EventBusUtils.unregister(activity);
        EventBusUtils.unregister(activity);
        EventBusUtils.post(new EventMessage<>(EventCode.EVENT_CHECK_PERMISSIONS, ""));
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        PermissionUtil.requestPermission(null, "", 1, ble); // ignored

        // a sticky event also reaches a subscriber registered afterwards
        EventMessage<String> sticky = new EventMessage<>(0, "late");
        EventBusUtils.postSticky(sticky);
        Subscriber late = new Subscriber();
        EventBusUtils.register(late);
        // The sticky event is removed from the default bus so that later subscribers and tests do
        // not receive it.
        EventBus.getDefault().removeStickyEvent(sticky);
        EventBusUtils.unregister(late);
        // The event reached the subscriber during register, before it was removed.
        assertEquals(Collections.singletonList("late"), late.got);

        // the settings dialog only for a permission denied for good
        shadowOf(activity).clearNextStartedActivities();
        // While a rationale is still shown the permission is not taken as denied for good, so no
        // settings screen opens.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        PermissionUtil.permShowDialog(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN});
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, false);
        // Without a rationale the helper opens the EasyPermissions settings dialog, which runs in
        // its holder activity.
        PermissionUtil.permShowDialog(activity, new String[]{Manifest.permission.BLUETOOTH_SCAN});
        assertEquals("pub.devrel.easypermissions.AppSettingsDialogHolderActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void obdProtocolMapsIndexAndExactName() {
        assertEquals("ISO15765-4 STD 500K", ObdProtocol.getProtocolByIndex(1));
        assertEquals("SEA J1850 PWM", ObdProtocol.getProtocolByIndex(9));
        // Index 10 lies outside the table and yields an empty string rather than an exception.
        assertEquals("", ObdProtocol.getProtocolByIndex(10));
        assertEquals(6, ObdProtocol.getProtocolByName("ISO14230-4 FAST"));
        // Name lookup is exact and case-sensitive: a lower-case or null name returns 0.
        assertEquals(0, ObdProtocol.getProtocolByName("iso14230-4 fast"));
        assertEquals(0, ObdProtocol.getProtocolByName(null));
    }

    @Test
    public void umManagerTagsAnEventWithTheCommonFields() throws Exception {
        User user = new User();
        user.phone = "13800000000";
        // The user lives on the application singleton, so the finally block resets it to keep it
        // from leaking into other tests.
        MainApplication.getInstance().user = user;
        try {
            HashMap<String, String> map = new HashMap<>();
            // The caller's own event key is overwritten with the event name, while its other keys
            // stay.
            map.put("event", "caller's");
            map.put("code", "P0100");
            // The map is filled in place, so the same map is checked afterwards.
            UMManager.getInstance().markOnEvent(UMManager.OBDDiagnosis, map, "more");
            assertEquals(UMManager.OBDDiagnosis, map.get("event"));
            assertEquals("P0100", map.get("code"));
            assertEquals("13800000000", map.get("phone"));
            assertEquals("2.4.2", map.get("app"));
            assertEquals("242", map.get("AppCode"));
            assertEquals("1", map.get("times"));
            assertEquals("android", map.get("os"));
            assertEquals("more", map.get("other"));
            // detail holds the caller's code but none of the common fields os, other or
            // mobileBrand.
            JSONObject detail = new JSONObject(map.get("detail"));
            assertEquals("P0100", detail.getString("code"));
            assertFalse(detail.has("os") || detail.has("other") || detail.has("mobileBrand"));
            // The last line logged under the MobclickAgent tag is the event as sent: its name,
            // then the field map including a timeStamp.
            String logged = ShadowLog.getLogsForTag("MobclickAgent").get(ShadowLog.getLogsForTag("MobclickAgent").size() - 1).msg;
            assertTrue(logged, logged.startsWith(UMManager.OBDDiagnosis + " {") && logged.contains("timeStamp="));

            MainApplication.getInstance().user = null;
            UMManager.getInstance().markOnEvent(UMManager.Login);
            logged = ShadowLog.getLogsForTag("MobclickAgent").get(ShadowLog.getLogsForTag("MobclickAgent").size() - 1).msg;
            // With no user the phone field is left out, and other is empty when not given; it may
            // fall in the middle or at the end of the map's text.
            assertTrue(logged, logged.startsWith("Login {") && (logged.contains("other=,") || logged.endsWith("other=}")));
            assertFalse(logged.contains("phone="));
        } finally {
            MainApplication.getInstance().user = null;
        }
    }
}
