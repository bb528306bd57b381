/*
 * Stand-in for the fused location API of Play services (absent here), written from the app's
 * calls: locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Each fix of every enabled provider reaches the callback on the looper's thread. */
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // Unlike the Play services client, which delivers one fused stream shaped by the request's
        // priority, this registers the listener with every enabled provider separately and never
        // reads the priority.
        try {
            for (String provider : locationManager.getProviders(true))
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, listener, looper);
            listeners.put(callback, listener);
        } catch (SecurityException e) {
            return;
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        final LocationListener listener = listeners.remove(callback);
        if (listener != null)
            locationManager.removeUpdates(listener);
    }
}
