package com.draronex.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.draronex.ad10.MainApplication;

/**
 * Trip locations from the GPS and network providers. Fixes arrive on the main thread, at most one
 * a second per provider, and reach the callback while a trip is open.
 */
public class LocationHelper {
    private static final long MIN_TIME = 1000;

    /** Set when a trip starts; close() clears it. */
    public static boolean isOpenTravel = false;

    private static LocationHelper instance;
    private CallBack callBack;
    private final LocationListener listener = location -> {
        CallBack cb = callBack;
        if (isOpenTravel && cb != null) cb.doLocation(location);
    };

    public interface CallBack {
        void doLocation(Location location);

        void onFailure();
    }

    public static synchronized LocationHelper getInstance() {
        if (instance == null) instance = new LocationHelper();
        return instance;
    }

    private LocationManager manager() {
        return (LocationManager) MainApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks every enabled provider for updates; onFailure when none is on or location is not
     * permitted.
     */
    public void start(CallBack callBack) {
        this.callBack = callBack;
        LocationManager lm = manager();
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !net) {
            callBack.onFailure();
            return;
        }
        try {
            if (gps) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0, listener, Looper.getMainLooper());
            if (net) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            callBack.onFailure();
        }
    }

    public void close() {
        isOpenTravel = false;
        callBack = null;
        manager().removeUpdates(listener);
    }

    /** The newer of the GPS and network last known locations, or null. */
    public Location reqLastLocation() {
        LocationManager lm = manager();
        try {
            Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (net != null && net.getTime() > gps.getTime())) return net;
            return gps;
        } catch (SecurityException e) {
            return null;
        }
    }
}
