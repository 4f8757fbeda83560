/*
 * Keeps one trip as UTF-8 text in memcache/trip.json under the app's files dir. writeData replaces
 * the whole file, readData returns its text or null when it is absent or unreadable, and
 * deleteData removes it; all three are synchronized on the singleton, so a read through this class
 * does not overlap a write through it.
 */
package com.peldatix.memcache;

import com.draronex.common.ContextHolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The paused trip, kept in a file under the app's files dir so it outlives a restart.
 */
public class MyTripCache {

    private static MyTripCache mTripCache = null;

    public static MyTripCache getInstance() {
        if (mTripCache == null) {
            synchronized (MyTripCache.class) {
                if (mTripCache == null) {
                    mTripCache = new MyTripCache();
                }
            }
        }
        return mTripCache;
    }

    private File getFile() {
        File dir = new File(ContextHolder.getContext().getFilesDir(), "memcache");
        // Created on every getFile call so writeData does not run into a missing folder.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "trip.json");
    }

    public synchronized void writeData(String data) {
        try {
            Files.write(getFile().toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /**
     * Null when no trip is stored.
     */
    public synchronized String readData() {
        File file = getFile();
        // No file means no stored trip, so null is returned without trying to read.
        if (!file.exists()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void deleteData() {
        // The result of delete is ignored, so deleting when nothing is stored is not an error.
        getFile().delete();
    }
}
