// Stand-in for the drone-client library's Drone, written from the app's calls. It talks to the
// stand-in vehicle (StandInVehicle) in place of a real link.
package com.raltatix.android.client;

import android.content.Context;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** The app's handle on the vehicle: its attributes, its link, and the messages it sends back. */
public class Drone {

    /** Receives the messages the vehicle's companion computer sends to the app. */
    public interface MessageListener {
        void onMessageReceived(TLVPacket message);
    }

    private final StandInVehicle vehicle;

    public Drone(Context context) {
        this.vehicle = new StandInVehicle(context.getApplicationContext());
    }

    /** Opens the link; the vehicle answers once it is reachable. */
    public void connect() {
        vehicle.onClientConnect(true);
    }

    public void disconnect() {
        vehicle.onClientConnect(false);
    }

    public boolean isConnected() {
        return vehicle.isLinked();
    }

    /** The attribute under the given key (see AttributeType and the solo attribute keys). */
    @SuppressWarnings("unchecked")
    public <T> T getAttribute(String type) {
        return (T) vehicle.getAttribute(type);
    }

    public void setMessageListener(MessageListener listener) {
        vehicle.setMessageListener(listener);
    }

    /** The stand-in vehicle behind this handle (the client's apis act on it). */
    public StandInVehicle getVehicle() {
        return vehicle;
    }
}
