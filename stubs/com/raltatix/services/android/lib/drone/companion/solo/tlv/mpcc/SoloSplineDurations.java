// Stand-in for the drone-client library's SoloSplineDurations, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** Shortest and longest time (seconds) the vehicle can take to fly the whole path. */
public class SoloSplineDurations extends TLVPacket {

    private final float minTime;
    private final float maxTime;

    public SoloSplineDurations(float minTime, float maxTime) {
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    public float getMinTime() {
        return minTime;
    }

    public float getMaxTime() {
        return maxTime;
    }
}
