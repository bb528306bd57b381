// Stand-in for the drone-client library's SoloMessageApi, written from the app's calls.
package com.raltatix.android.client.apis.solo;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.StandInVehicle;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.services.android.lib.model.AbstractCommandListener;

/** Sends messages to the vehicle's companion computer; its answers reach Drone's MessageListener. */
public class SoloMessageApi {

    private final StandInVehicle vehicle;

    private SoloMessageApi(Drone drone) {
        this.vehicle = drone.getVehicle();
    }

    public static SoloMessageApi getApi(Drone drone) {
        return new SoloMessageApi(drone);
    }

    public void sendMessage(final TLVPacket message, AbstractCommandListener listener) {
        vehicle.command(listener, new Runnable() {
            @Override
            public void run() {
                vehicle.onMessage(message);
            }
        });
    }
}
