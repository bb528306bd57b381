// Stand-in for the drone-client library's SoloSplinePathSettings, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** Camera control of the path and the desired time (seconds) to fly it. */
public class SoloSplinePathSettings extends TLVPacket {

    private final int cameraControl;
    private final float desiredTime;

    public SoloSplinePathSettings(int cameraControl, float desiredTime) {
        this.cameraControl = cameraControl;
        this.desiredTime = desiredTime;
    }

    public int getCameraControl() {
        return cameraControl;
    }

    public float getDesiredTime() {
        return desiredTime;
    }
}
