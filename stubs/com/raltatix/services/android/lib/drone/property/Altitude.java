// Stand-in for the drone-client library's Altitude, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

/** Altitude above home, in metres. */
public class Altitude {

    private final double altitude;

    public Altitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
