// Stand-in for the drone-client library's Gps, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

import com.raltatix.services.android.lib.coordinate.LatLong;

/** The vehicle's GPS fix; no position means no valid fix. */
public class Gps {

    private final LatLong position;

    public Gps(LatLong position) {
        this.position = position;
    }

    public boolean isValid() {
        return position != null;
    }

    public LatLong getPosition() {
        return position;
    }
}
