package com.draronex.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.draronex.common.LocationHelper;

/**
 * Starts locating for one listener at a time: a new listener replaces the previous one. The
 * listener hears at once of a last known location, or through onProviderDisabled that no provider
 * is on or location is not permitted; later fixes arrive on the main thread.
 */
public class LocationUtils {
    private static LocationUtils instance;
    private LocationManager manager;
    private LocationListener listener;

    public static synchronized LocationUtils getInstance(Context context) {
        if (instance == null) instance = new LocationUtils();
        instance.manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return instance;
    }

    public synchronized void initLocation(LocationListener listener) {
        if (this.listener != null) manager.removeUpdates(this.listener);
        this.listener = listener;
        boolean on = false;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    on = true;
                    manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            on = false;
        }
        Location last = LocationHelper.getInstance().reqLastLocation();
        if (last != null) listener.onLocationChanged(last);
        else if (!on) listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
    }
}
