// Stand-in for the drone-client library's SoloShotOptions, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Options shared by the shots: the cruise speed in m/s (its sign gives the direction, 0 pauses). */
public class SoloShotOptions extends TLVPacket {

    private final float cruiseSpeed;

    public SoloShotOptions(float cruiseSpeed) {
        this.cruiseSpeed = cruiseSpeed;
    }

    public float getCruiseSpeed() {
        return cruiseSpeed;
    }
}
