package com.peldatix.obdbluetooth;

import android.util.Log;

import com.draronex.common.ContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the Bluetooth log, one file a day, into a folder under the app's files dir. FeedbackMessage
 * zips that folder and uploads it.
 */
public class BleCmdLogger {

    private static BleCmdLogger mLogger = null;
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static BleCmdLogger getInstance() {
        if (mLogger == null) {
            synchronized (BleCmdLogger.class) {
                if (mLogger == null) {
                    mLogger = new BleCmdLogger();
                }
            }
        }
        return mLogger;
    }

    public String getLogFileDir() {
        File dir = new File(ContextHolder.getContext().getFilesDir(), "BleLog");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public synchronized void writeLog(String tag, String text) {
        Log.d(tag, String.valueOf(text));
        Date now = new Date();
        append(new File(getLogFileDir(), mDayFormat.format(now) + ".log"), mTimeFormat.format(now) + " " + tag + " " + text);
    }

    /**
     * Appends one line to the file; LogSpecial writes its recordings the same way.
     */
    synchronized void append(File file, String line) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    String now() {
        return mTimeFormat.format(new Date());
    }
}
