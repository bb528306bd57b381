// Stand-in for the drone-client library's GimbalApi, written from the app's calls.
package com.raltatix.android.client.apis;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;

/** The camera gimbal. */
public class GimbalApi {

    /** Gimbal angles in degrees; a negative pitch looks down. */
    public static class GimbalOrientation {
        private final float pitch;

        public GimbalOrientation(float pitch) {
            this.pitch = pitch;
        }

        public float getPitch() {
            return pitch;
        }
    }

    private final StandInVehicle vehicle;

    private GimbalApi(Drone drone) {
        this.vehicle = drone.getVehicle();
    }

    public static GimbalApi getApi(Drone drone) {
        return new GimbalApi(drone);
    }

    /** The last orientation the vehicle reported, or null without a link. */
    public GimbalOrientation getGimbalOrientation() {
        return vehicle.isLinked() ? new GimbalOrientation(vehicle.getGimbalPitch()) : null;
    }
}
