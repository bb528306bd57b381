// Stand-in for the drone-client library's SoloReturnHomeLocationMessage, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

import com.raltatix.services.android.lib.coordinate.LatLongAlt;

/** A new return-home location for the vehicle. */
public class SoloReturnHomeLocationMessage extends TLVPacket {

    private final LatLongAlt coordinate;

    public SoloReturnHomeLocationMessage(LatLongAlt coordinate) {
        this.coordinate = coordinate;
    }

    public LatLongAlt getCoordinate() {
        return coordinate;
    }
}
