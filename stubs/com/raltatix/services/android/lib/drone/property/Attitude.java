// Stand-in for the drone-client library's Attitude, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

/** Heading of the vehicle, in degrees. */
public class Attitude {

    private final double yaw;

    public Attitude(double yaw) {
        this.yaw = yaw;
    }

    public double getYaw() {
        return yaw;
    }
}
