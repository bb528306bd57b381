// Stand-in for the drone-client library's SoloSplinePlaybackStatus, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** Where the vehicle is on the path (0..1) and its cruise state. */
public class SoloSplinePlaybackStatus extends TLVPacket {

    private final float uPosition;
    private final int cruiseState;

    public SoloSplinePlaybackStatus(float uPosition, int cruiseState) {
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
