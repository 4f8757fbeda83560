/*
 * Stores strings on disk, one file per key in an ACache folder under the app's files directory.
 * get hands out one shared instance per folder, and every read, write and delete is synchronized
 * on that instance, so calls on the same folder run one at a time.
 */
package com.draronex.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Disk key-value cache: one file per key under the app's files dir, so values survive a restart.
 */
public class ACache {

    private static final Map<String, ACache> mInstanceMap = new HashMap<>();
    private final File cacheDir;

    private ACache(File dir) {
        cacheDir = dir;
        cacheDir.mkdirs();
    }

    /**
     * Keyed by the folder's absolute path, so every Context of the same app gets the same
     * instance.
     */
    public static synchronized ACache get(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "ACache");
        ACache cache = mInstanceMap.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            mInstanceMap.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    private File newFile(String key) {
        // The file name is the key's hashCode in decimal: "a" is stored as file 97.
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, String value) {
        // Replaces any earlier value whole; an IOException is only printed, so the caller cannot
        // tell that a write failed.
        try (OutputStream out = new FileOutputStream(newFile(key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the key was never put or has been removed.
     */
    public synchronized String getAsString(String key) {
        File file = newFile(key);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            int len;
            // One read may return fewer bytes than asked, so it loops until the buffer is full or
            // the stream ends; off then counts the bytes actually read, and an empty file gives
            // "".
            while (off < buf.length && (len = in.read(buf, off, buf.length - off)) != -1) {
                off += len;
            }
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        return newFile(key).delete();
    }
}
