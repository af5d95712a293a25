/*
 * Relays platform location fixes to Play services LocationListener callbacks. connect checks both
 * permissions, then registers this object with whichever of the GPS and network providers exist.
 * It then passes on the newest last-known fix at once. disconnect unregisters it and drops the
 * listeners, so they must be added again before the next connect. The listener list is the only
 * shared state and holds no duplicates.
 */
package com.rensatix.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the device location from the platform LocationManager to its listeners: the last known
 * fix at connect, then every update.
 */
public class LocationHelper implements android.location.LocationListener {
    /**
     * Each provider reports at most every 5 s and only after at least 10 m of movement.
     */
    private static final long MIN_TIME_MS = 5000;
    private static final float MIN_DISTANCE_M = 10;

    private final Activity activity;
    private final List<LocationListener> listeners = new ArrayList<>();

    public LocationHelper(Activity activity) {
        this.activity = activity;
    }

    public void addListener(LocationListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Starts the updates once both location permissions are held; a second call restarts them.
     */
    public void connect() {
        if (!AppUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || !AppUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
            return;
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Unregistering first keeps a repeated connect from leaving this listener registered
        // twice.
        manager.removeUpdates(this);
        Location last = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // A provider the device lacks is skipped instead of requested.
            if (!manager.getAllProviders().contains(provider)) continue;
            manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this);
            Location known = manager.getLastKnownLocation(provider);
            // Keeps the fix with the later timestamp: a GPS fix at time 100 and a network fix at
            // 120 picks the network one.
            if (known != null && (last == null || known.getTime() > last.getTime())) last = known;
        }
        // With no known fix on either provider, listeners wait for the first real update.
        if (last != null) onLocationChanged(last);
    }

    /** Stops the updates and forgets the listeners. */
    public void disconnect() {
        ((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        listeners.clear();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Loops over a copy, so a listener that adds another during the callback does not break
        // the iteration.
        for (LocationListener listener : new ArrayList<>(listeners))
            listener.onLocationChanged(location);
    }
}
