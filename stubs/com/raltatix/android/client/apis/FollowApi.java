// Stand-in for the drone-client library's FollowApi, written from the app's calls.
package com.raltatix.android.client.apis;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;

/** Follow-me: the vehicle follows the phone's position. */
public class FollowApi {

    private final StandInVehicle vehicle;

    private FollowApi(Drone drone) {
        this.vehicle = drone.getVehicle();
    }

    public static FollowApi getApi(Drone drone) {
        return new FollowApi(drone);
    }

    public void enableFollowMe() {
        setFollowing(true);
    }

    public void disableFollowMe() {
        setFollowing(false);
    }

    private void setFollowing(final boolean follow) {
        vehicle.command(null, new Runnable() {
            @Override
            public void run() {
                vehicle.setFollowing(follow);
            }
        });
    }
}
