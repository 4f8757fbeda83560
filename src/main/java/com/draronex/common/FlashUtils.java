/*
 * Finds the first camera that reports a flash and switches its torch. open remembers that camera
 * so close turns off the same one. The camera service comes from ContextHolder, so MainApplication
 * must have started first.
 */
package com.draronex.common;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Turns the camera torch on and off through CameraManager.
 */
public class FlashUtils {

    private static FlashUtils mInstance;
    private String cameraId;

    private FlashUtils() {
    }

    public static synchronized FlashUtils getInstance() {
        if (mInstance == null) {
            mInstance = new FlashUtils();
        }
        return mInstance;
    }

    private CameraManager getManager() {
        return (CameraManager) ContextHolder.getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * False when no camera has a flash or the torch cannot be set.
     */
    public boolean open() {
        try {
            CameraManager manager = getManager();
            // Cleared before the search so a failed open leaves close with nothing to switch off.
            cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Boolean flash = manager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // Boolean.TRUE.equals also treats a camera that lacks the flash key, which gives
                // null, as having no flash.
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                return false;
            }
            manager.setTorchMode(cameraId, true);
            return true;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void close() {
        // Nothing to do when open never found a camera.
        if (cameraId == null) {
            return;
        }
        try {
            getManager().setTorchMode(cameraId, false);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}
