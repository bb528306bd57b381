/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's and
 * android-maps-utils' calls: it keeps what is added to the map; nothing is fetched.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move: computes the new position from the map's current one and its view size. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
