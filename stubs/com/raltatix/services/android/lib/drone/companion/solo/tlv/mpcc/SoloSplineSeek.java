// Stand-in for the drone-client library's SoloSplineSeek, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** Moves the vehicle to a path position (0..1) with a cruise state. */
public class SoloSplineSeek extends TLVPacket {

    private final float uPosition;
    private final int cruiseState;

    public SoloSplineSeek(float uPosition, int cruiseState) {
        this.uPosition = uPosition;
        this.cruiseState = cruiseState;
    }

    public float getUPosition() {
        return uPosition;
    }

    public int getCruiseState() {
        return cruiseState;
    }
}
