package com.draronex.dblite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.draronex.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the DTC database in one language. prot is the maker a code belongs to, 0 for the generic
 * codes every car shares.
 */
public class DatabaseMaintainer {
    private static final String TAG = "DatabaseMaintainer";
    private static final String RECORD = "SELECT code, system, subsystem, description FROM dtc WHERE lang = ? AND ";
    private SQLiteDatabase db;
    private final String lang;

    /**
     * Chinese ("ZH", "CN", "TW", "zh-CN", ...) reads the zh texts, anything else the en ones. A
     * database that cannot be opened gives empty answers.
     */
    public DatabaseMaintainer(String language, String path) {
        String l = language == null ? "" : language.toUpperCase();
        lang = l.contains("ZH") || l.contains("CN") || l.contains("TW") ? "zh" : "en";
        try {
            // An empty path would open a new empty database instead of failing.
            db = TextUtils.isEmpty(path) ? null : SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            LogUtil.d(TAG, "open " + path + " failed: " + e);
        }
    }

    public List<String> getSystems(int prot) {
        return first(rows("SELECT system FROM dtc WHERE lang = ? AND prot = ? GROUP BY system ORDER BY MIN(code)",
                lang, String.valueOf(prot)));
    }

    public List<String> getSubsystems(String system, int prot) {
        return first(rows("SELECT subsystem FROM dtc WHERE lang = ? AND prot = ? AND system = ? GROUP BY subsystem ORDER BY MIN(code)",
                lang, String.valueOf(prot), system));
    }

    public List<OBDModel> getRecordsBySubSytem(String subSystem, int prot) {
        return records(rows(RECORD + "prot = ? AND subsystem = ? ORDER BY code", lang, String.valueOf(prot), subSystem));
    }

    /**
     * The number of subsystems and of codes in the system, or in all systems for "".
     */
    public Pair<Integer, Integer> getSubsystemCount(String system) {
        List<String[]> rows = rows("SELECT COUNT(DISTINCT subsystem), COUNT(*) FROM dtc WHERE lang = ? AND (? = '' OR system = ?)",
                lang, system, system);
        if (rows.isEmpty()) {
            return new Pair<>(0, 0);
        }
        return new Pair<>(Integer.valueOf(rows.get(0)[0]), Integer.valueOf(rows.get(0)[1]));
    }

    /**
     * The records of the codes found, one per code: the maker's own record before the generic one.
     */
    public List<OBDModel> getRecordsByProtocolCodes(String[] codes, int prot) {
        String[] args = new String[codes.length + 2];
        args[0] = lang;
        args[1] = String.valueOf(prot);
        System.arraycopy(codes, 0, args, 2, codes.length);
        String marks = TextUtils.join(",", Collections.nCopies(codes.length, "?"));
        List<OBDModel> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (OBDModel model : records(rows(RECORD + "prot IN (0, ?) AND code IN (" + marks + ") ORDER BY code, prot DESC", args))) {
            if (seen.add(model.getCode())) {
                list.add(model);
            }
        }
        return list;
    }

    public void close() {
        if (db != null) {
            db.close();
        }
    }

    private List<String[]> rows(String sql, String... args) {
        List<String[]> rows = new ArrayList<>();
        if (db == null) {
            return rows;
        }
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> first(List<String[]> rows) {
        List<String> list = new ArrayList<>();
        for (String[] row : rows) {
            list.add(row[0]);
        }
        return list;
    }

    private static List<OBDModel> records(List<String[]> rows) {
        List<OBDModel> list = new ArrayList<>();
        for (String[] row : rows) {
            list.add(new OBDModel(row[0], row[1], row[2], row[3]));
        }
        return list;
    }
}
