// Stand-in for the drone-client library's SoloButtonSetting, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** What a controller preset button starts: a shot type, or a flight mode when the shot type is -1. */
public class SoloButtonSetting extends TLVPacket {

    private final int button;
    private final int shotType;
    private final int flightMode;

    public SoloButtonSetting(int button, int shotType, int flightMode) {
        this.button = button;
        this.shotType = shotType;
        this.flightMode = flightMode;
    }

    public int getButton() {
        return button;
    }

    public int getShotType() {
        return shotType;
    }

    public int getFlightMode() {
        return flightMode;
    }
}
