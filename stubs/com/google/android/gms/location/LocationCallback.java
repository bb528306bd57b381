/*
 * Stand-in for the fused location API of Play services (absent here), written from the app's
 * calls: locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
