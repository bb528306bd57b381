// Stand-in for the drone-client library's State, written from the app's calls.
package com.raltatix.services.android.lib.drone.property;

/** Link and flight state of the vehicle. */
public class State {

    private final boolean connected;
    private final boolean armed;
    private final boolean flying;

    public State(boolean connected, boolean armed, boolean flying) {
        this.connected = connected;
        this.armed = armed;
        this.flying = flying;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isArmed() {
        return armed;
    }

    public boolean isFlying() {
        return flying;
    }
}
