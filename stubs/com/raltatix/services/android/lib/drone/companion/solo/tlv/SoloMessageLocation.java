// Stand-in for the drone-client library's SoloMessageLocation, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

import com.raltatix.services.android.lib.coordinate.LatLongAlt;

/** A location exchanged during a shot (a waypoint sent by the app, a region of interest set by the vehicle). */
public class SoloMessageLocation extends TLVPacket {

    private final LatLongAlt coordinate;

    public SoloMessageLocation(LatLongAlt coordinate) {
        this.coordinate = coordinate;
    }

    public LatLongAlt getCoordinate() {
        return coordinate;
    }
}
