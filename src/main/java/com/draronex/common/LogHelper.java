package com.draronex.common;

import android.text.TextUtils;

import com.draronex.utils.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogHelper {

    InputStream is = null;
    /**
     * record() replaces this field with a newly started thread once the previous one has ended.
     */
    Thread thread;

    /**
     * Runs logcat with the given filter argument on a background thread and forwards every line
     * read to LogUtil under the "--lin--" tag. A call while that thread still runs does nothing.
     */
    public void record() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(() -> {


            try {
                Process exec = Runtime.getRuntime().exec(new String[]{"logcat", "Communication:D *:S"});
                is = exec.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                while (true) {
                    String log = reader.readLine();
                    if (log == null) {
                        break;
                    }
                    LogUtil.d("--lin--", log);
                    if (TextUtils.isEmpty(log)) {

                    }

                }
            } catch (Exception e) {

            } finally {
                // Runs once logcat's output ends or after an exception; closing releases the
                // logcat output pipe.
                if (is != null) {
                    try {
                        is.close();
                        is = null;
                    } catch (IOException e) {

                    }
                }
            }
        });

        thread.start();

    }
}
