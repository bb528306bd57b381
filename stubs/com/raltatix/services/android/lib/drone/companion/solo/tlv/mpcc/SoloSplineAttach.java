// Stand-in for the drone-client library's SoloSplineAttach, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** Attaches the vehicle to the recorded path at a keypoint; the vehicle answers with the same message. */
public class SoloSplineAttach extends TLVPacket {

    private final int keypointIndex;

    public SoloSplineAttach(int keypointIndex) {
        this.keypointIndex = keypointIndex;
    }

    public int getKeypointIndex() {
        return keypointIndex;
    }
}
