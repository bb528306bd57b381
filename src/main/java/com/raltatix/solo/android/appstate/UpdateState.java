package com.raltatix.solo.android.appstate;

import android.content.Context;

/**
 * What is known of firmware updates for the vehicle and its controller. The app holds no update
 * check, so nothing is known to be available or under way.
 */
public class UpdateState {

    private boolean serverUpdateAvailable;
    private boolean vehicleUpdateAvailable;
    private boolean vehicleUpdating;
    private boolean gettingUpdatesFromServer;

    public UpdateState(Context context) {
    }

    public boolean isServerUpdateAvailable() {
        return serverUpdateAvailable;
    }

    public boolean isVehicleUpdateAvailable() {
        return vehicleUpdateAvailable;
    }

    public boolean isVehicleUpdating() {
        return vehicleUpdating;
    }

    public boolean isGettingUpdatesFromServer() {
        return gettingUpdatesFromServer;
    }
}
