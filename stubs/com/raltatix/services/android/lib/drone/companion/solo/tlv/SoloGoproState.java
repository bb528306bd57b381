// Stand-in for the drone-client library's SoloGoproState, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Basic GoPro state: link status (2 to 4 connected) and capture mode. */
public class SoloGoproState extends TLVPacket {

    private final byte status;
    private final byte captureMode;

    public SoloGoproState(byte status, byte captureMode) {
        this.status = status;
        this.captureMode = captureMode;
    }

    public byte getStatus() {
        return status;
    }

    public byte getCaptureMode() {
        return captureMode;
    }
}
