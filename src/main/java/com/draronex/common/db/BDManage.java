package com.draronex.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronex.ad10.MainApplication;
import com.draronex.manager.PerformanData;
import com.draronex.manager.Route;
import com.draronex.manager.TravelEntity;
import com.draronex.model.Car;
import com.draronex.model.ChartInfo;
import com.draronex.model.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The trips database. A trip is one schedule row; its performance, user, route, car and chart rows
 * carry the same _ID (the trip's end time in ms). Columns are the plain fields EntitiesUtils
 * reads, and schedule.userInfo holds the user's userid. Each call opens the database and closes it
 * when done.
 */
public class BDManage extends SQLiteOpenHelper {
    private static final String DB_NAME = "travel.db";
    private static final int VERSION = 1;

    public BDManage() {
        super(MainApplication.getInstance(), DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE schedule (_ID TEXT PRIMARY KEY, userInfo TEXT, month TEXT, startTime TEXT,"
                + " averVelocity REAL, drivingTime INTEGER, mileage REAL, oilConsumption REAL,"
                + " oilConsumptionH REAL, startAddress TEXT, endAddress TEXT)");
        db.execSQL("CREATE TABLE performanData (_ID TEXT, maxRouteSpeed REAL, maxTemperature REAL, maxVelocity REAL)");
        db.execSQL("CREATE TABLE userInfo (_ID TEXT, userid TEXT, phone TEXT, psw TEXT, email TEXT, name TEXT,"
                + " region TEXT, status TEXT, token TEXT, newAccount INTEGER)");
        db.execSQL("CREATE TABLE route (_ID TEXT, latitude REAL, longitude REAL)");
        db.execSQL("CREATE TABLE carInfo (_ID TEXT, myuuid TEXT, userid TEXT, user TEXT, region TEXT, standard TEXT,"
                + " vin TEXT, wmi TEXT, brand TEXT, country TEXT, year TEXT, displace TEXT)");
        db.execSQL("CREATE TABLE chartInfo (_ID TEXT, totalfuelCons REAL, totalDistance REAL, speed REAL,"
                + " drivingTime INTEGER, avefuelCons REAL, rev REAL, currFuelCons REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String table, ContentValues values) {
        // SQLite column names ignore case, so an entity's own _id (User, Car) would take the place
        // of the trip key _ID: the trip key is kept.
        if (values.containsKey("_ID")) values.remove("_id");
        try {
            getWritableDatabase().insert(table, null, values);
        } finally {
            close();
        }
    }

    public List<TravelEntity> queryTravel(String table, String userid, String month) {
        return query(TravelEntity.class, table, "userInfo = ? AND month = ?", userid, month);
    }

    public List<TravelEntity> queryTravel(String table, String userid) {
        return query(TravelEntity.class, table, "userInfo = ?", userid);
    }

    public List<TravelEntity> queryTravelID(String table, String userid, String id) {
        return query(TravelEntity.class, table, "userInfo = ? AND _ID = ?", userid, id);
    }

    public CopyOnWriteArrayList<Route> queryRoute(String table, String id) {
        return new CopyOnWriteArrayList<>(query(Route.class, table, "_ID = ?", id));
    }

    public List<Car> queryCarInfo(String table, String id) {
        return query(Car.class, table, "_ID = ?", id);
    }

    public List<PerformanData> queryPerformanData(String table, String id) {
        return query(PerformanData.class, table, "_ID = ?", id);
    }

    public CopyOnWriteArrayList<ChartInfo> queryChartInfo(String table, String id) {
        return new CopyOnWriteArrayList<>(query(ChartInfo.class, table, "_ID = ?", id));
    }

    public List<User> queryUser(String table, String userid) {
        return query(User.class, table, "userid = ?", userid);
    }

    /**
     * Rows in insertion order, each column copied into the field of the same name when that field
     * is text or a number. NULL columns keep the field's default. A null value matches no row, as
     * "= NULL" does in SQL.
     */
    private <T> List<T> query(Class<T> clazz, String table, String selection, String... args) {
        List<T> list = new ArrayList<>();
        for (String arg : args) {
            if (arg == null) return list;
        }
        try (Cursor c = getReadableDatabase().query(table, null, selection, args, null, null, "rowid")) {
            while (c.moveToNext()) {
                T item = clazz.getDeclaredConstructor().newInstance();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.isNull(i)) continue;
                    Field f;
                    try {
                        f = clazz.getDeclaredField(c.getColumnName(i));
                    } catch (NoSuchFieldException e) {
                        continue;
                    }
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(item, c.getString(i));
                    else if (t == float.class || t == Float.class) f.set(item, c.getFloat(i));
                    else if (t == double.class || t == Double.class) f.set(item, c.getDouble(i));
                    else if (t == long.class || t == Long.class) f.set(item, c.getLong(i));
                    else if (t == int.class || t == Integer.class) f.set(item, c.getInt(i));
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            close();
        }
        return list;
    }
}
