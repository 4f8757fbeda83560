package com.draronex.dblite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.draronex.utils.LogUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Installs the DTC database that ships in assets as an SQL script.
 */
public class DatabaseManager {
    private static final String TAG = "DatabaseManager";
    private static final String SCRIPT = "obd_dtc.sql";
    private static final String NAME = "obd_dtc.db";

    /**
     * Builds the database from the script on first use; later calls return the same file. The
     * script is run into a temporary file that is renamed when complete, so a failed install is
     * tried again next time. "" on failure.
     */
    public static synchronized String installDatabase(Context context) {
        File file = context.getDatabasePath(NAME);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream is = context.getAssets().open(SCRIPT)) {
            String script = new Scanner(is, "UTF-8").useDelimiter("\\A").next();
            file.getParentFile().mkdirs();
            tmp.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(tmp, null);
            try {
                db.beginTransaction();
                // Comment lines go first; each statement ends with ";" at the end of a line.
                for (String sql : script.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
                    if (!sql.trim().isEmpty()) {
                        db.execSQL(sql);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
            if (tmp.renameTo(file)) {
                return file.getAbsolutePath();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "install " + NAME + " failed: " + e);
        }
        tmp.delete();
        return "";
    }
}
