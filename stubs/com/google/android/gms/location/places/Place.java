/*
 * Stand-in for the Places API's Place (Play services, not served here), written from the app's
 * calls: a picked place's position.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
