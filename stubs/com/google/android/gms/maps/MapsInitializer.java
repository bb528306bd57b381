/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's and
 * android-maps-utils' calls: it keeps what is added to the map; nothing is fetched.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Nothing to load here; 0 is success. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
