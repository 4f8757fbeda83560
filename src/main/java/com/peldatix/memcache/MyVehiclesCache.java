/*
 * Keeps, per user id, a JSON array of {myuuid, car} objects under key cars_<userId> and a
 * current-car string under current_<userId> in one private preferences file. Every change reads
 * the whole list with getAllCars, edits it in memory with replace or a remove, and writes it back
 * with saveCars; the public methods are synchronized so two of these read-modify-write cycles do
 * not interleave. The current car is stored apart from the list, so deleting a car leaves it set.
 */
package com.peldatix.memcache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.draronex.common.ContextHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each user's cars (myuuid and car json, in the order added) and current car, kept in
 * SharedPreferences so they outlive a restart.
 */
public class MyVehiclesCache {

    private static final String PREFS_NAME = "my_vehicles_cache";
    /**
     * Prefix joined with the user id, e.g. user 42 gives key cars_42; KEY_CURRENT works the same
     * way.
     */
    private static final String KEY_CARS = "cars_";
    private static final String KEY_CURRENT = "current_";
    private static MyVehiclesCache mVehiclesCache = null;

    public static MyVehiclesCache getInstance() {
        if (mVehiclesCache == null) {
            synchronized (MyVehiclesCache.class) {
                if (mVehiclesCache == null) {
                    mVehiclesCache = new MyVehiclesCache();
                }
            }
        }
        return mVehiclesCache;
    }

    private SharedPreferences getPrefs() {
        return ContextHolder.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the user has no car stored.
     */
    public synchronized List<Pair<String, String>> getAllCars(String userId) {
        String strCars = getPrefs().getString(KEY_CARS + userId, null);
        // A missing key and an empty string both give null, as does malformed JSON below.
        if (TextUtils.isEmpty(strCars)) {
            return null;
        }
        List<Pair<String, String>> cars = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(strCars);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                // getString throws on an entry lacking myuuid or car, and that turns the whole
                // list into null rather than skipping the entry.
                cars.add(new Pair<>(item.getString("myuuid"), item.getString("car")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return cars;
    }

    /**
     * A car with the same uuid is replaced in place, otherwise the car is added at the end.
     */
    public synchronized void addCar(String userId, String uuid, String car) {
        List<Pair<String, String>> cars = getAllCars(userId);
        // Null may mean no cars or an unparseable list; either way the list restarts empty and the
        // save below overwrites what was stored.
        if (cars == null) {
            cars = new ArrayList<>();
        }
        if (!replace(cars, uuid, car)) {
            cars.add(new Pair<>(uuid, car));
        }
        saveCars(userId, cars);
    }

    /**
     * Only a stored car with this uuid is changed.
     */
    public synchronized void updateCar(String userId, String uuid, String car) {
        List<Pair<String, String>> cars = getAllCars(userId);
        // Nothing is saved when no uuid matches, so updateCar never adds a car.
        if (cars != null && replace(cars, uuid, car)) {
            saveCars(userId, cars);
        }
    }

    public synchronized void delCar(String userId, String uuid) {
        List<Pair<String, String>> cars = getAllCars(userId);
        if (cars == null) {
            return;
        }
        // Only the first entry with the uuid is removed; the loop stops there.
        for (int i = 0; i < cars.size(); i++) {
            if (TextUtils.equals(cars.get(i).first, uuid)) {
                cars.remove(i);
                break;
            }
        }
        // Saved even when nothing matched; removing the last car makes saveCars delete the key.
        saveCars(userId, cars);
    }

    public synchronized String getCurrentVehicle(String userId) {
        return getPrefs().getString(KEY_CURRENT + userId, null);
    }

    public synchronized void setCurrentVehicle(String userId, String car) {
        // commit writes synchronously, so a following getCurrentVehicle sees the new value.
        getPrefs().edit().putString(KEY_CURRENT + userId, car).commit();
    }

    public synchronized void delCurrentVehicle(String userId) {
        getPrefs().edit().remove(KEY_CURRENT + userId).commit();
    }

    private boolean replace(List<Pair<String, String>> cars, String uuid, String car) {
        for (int i = 0; i < cars.size(); i++) {
            // First match wins, so addCar and updateCar change one entry and keep its position.
            if (TextUtils.equals(cars.get(i).first, uuid)) {
                cars.set(i, new Pair<>(uuid, car));
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list removes the user's entry, so getAllCars gives null again.
     */
    private void saveCars(String userId, List<Pair<String, String>> cars) {
        SharedPreferences.Editor editor = getPrefs().edit();
        // An empty list removes the key instead of storing "[]", which getAllCars would read as an
        // empty, non-null list.
        if (cars.isEmpty()) {
            editor.remove(KEY_CARS + userId);
        } else {
            JSONArray arr = new JSONArray();
            try {
                for (Pair<String, String> p : cars) {
                    arr.put(new JSONObject().put("myuuid", p.first).put("car", p.second));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // On a JSON error the method returns before commit, so the stored list stays as it
                // was.
                return;
            }
            editor.putString(KEY_CARS + userId, arr.toString());
        }
        // commit is synchronous, so the next getAllCars reads the new list.
        editor.commit();
    }
}
