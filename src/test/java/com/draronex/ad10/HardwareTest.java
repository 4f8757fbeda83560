/*
 * Drives HardwareMessage through the inherited AdapterLink helpers and checks the effect on the
 * Robolectric camera manager, the window's display cutout and the window flags. Each test sends a
 * JSON request whose func picks the feature. It then reads the code or data of the reply with
 * first. When a permission prompt must be answered between request and reply, it uses send,
 * answerPermissions and await instead.
 */
package com.draronex.ad10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.DisplayCutout;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/**
 * HardwareMessage 01 (the camera torch, asking for the camera), 02 (notch), 03 (screen on).
 */
public class HardwareTest extends AdapterLink {

    /**
     * Looked up from the application on every call; the shadow of this manager holds the torch
     * state and the camera list that the tests read and change.
     */
    private static CameraManager cameras() {
        return (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    }

    /** Replaces the host's back camera (PageRun.start gives it a flash) with one without a flash. */
    private static void cameraWithoutFlash() {
        // Camera id "0" is removed and then added again with characteristics that report no flash,
        // so the handler's flash check sees false for the same id it uses.
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadowOf(cameras()).removeCamera("0");
        shadowOf(cameras()).addCamera("0", c);
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() throws Exception {
        // A code of 0 means success; the torch state itself is read back from the shadow manager
        // rather than from the reply.
        assertEquals(0, first("HardwareMessage", "{\"func\":\"01\",\"data\":true}").getInt("code"));
        assertTrue(shadowOf(cameras()).getTorchMode("0"));
        assertEquals(0, first("HardwareMessage", "{\"func\":\"01\",\"data\":false}").getInt("code"));
        assertFalse(shadowOf(cameras()).getTorchMode("0"));
    }

    @Test
    public void flashWithoutACameraFlashFails() throws Exception {
        cameraWithoutFlash();
        JSONObject r = first("HardwareMessage", "{\"func\":\"01\",\"data\":true}");
        // Code 1, with that string resource as msg, is the failure reply when the camera has no
        // flash.
        assertEquals(1, r.getInt("code"));
        assertEquals(activity.getString(R.string.text_open_light_error_2), r.getString("msg"));
    }

    @Test
    public void flashAsksForTheCameraFirst() throws Exception {
        // The denial stays in force, so the second request below also raises a prompt; only the
        // answer given to it differs.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        List<JSONObject> denied = send("HardwareMessage", "{\"func\":\"01\",\"data\":true}");
        answerPermissions(false, Manifest.permission.CAMERA);
        assertEquals(activity.getString(R.string.text_permission_denied), ShadowToast.getTextOfLatestToast());
        // The reply only comes once the prompt is answered, which is why the request goes out with
        // send and its reply is fetched afterwards.
        assertEquals(1, await(denied, 1).getInt("code"));

        List<JSONObject> granted = send("HardwareMessage", "{\"func\":\"01\",\"data\":true}");
        answerPermissions(true, Manifest.permission.CAMERA);
        assertEquals(0, await(granted, 1).getInt("code"));
        assertTrue(shadowOf(cameras()).getTorchMode("0"));
    }

    @Test
    public void notchIsReportedAs12() throws Exception {
        // With no cutout on the display the reported value is 0.
        assertEquals(0, first("HardwareMessage", "{\"func\":\"02\"}").getInt("data"));
        // The display gets a cutout at the top.
        Object root = ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView(), "getViewRootImpl");
        // The insets state is reached through the decor view's root by reflection, because these
        // methods are not public.
        Object state = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callInstanceMethod(root, "getInsetsController"), "getState");
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 580, 80), null, null);
        ReflectionHelpers.callInstanceMethod(state, "setDisplayCutout", ClassParameter.from(DisplayCutout.class, cutout));
        // Clearing the stored last insets makes the next query build them again from the changed
        // state instead of returning the earlier result.
        ReflectionHelpers.setField(root, "mLastWindowInsets", null);
        assertEquals(12, first("HardwareMessage", "{\"func\":\"02\"}").getInt("data"));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() throws Exception {
        assertEquals(0, first("HardwareMessage", "{\"func\":\"03\",\"data\":true}").getInt("code"));
        // The bit is tested with a mask because other window flags may be set alongside it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, first("HardwareMessage", "{\"func\":\"03\",\"data\":false}").getInt("code"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
