// Stand-in for the drone-client library's Home, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

import com.raltatix.services.android.lib.coordinate.LatLongAlt;

/** The vehicle's home position; none until the vehicle has set one. */
public class Home {

    private final LatLongAlt coordinate;

    public Home(LatLongAlt coordinate) {
        this.coordinate = coordinate;
    }

    public boolean isValid() {
        return coordinate != null;
    }

    public LatLongAlt getCoordinate() {
        return coordinate;
    }
}
