// Stand-in for the drone-client library's SoloMessageShot, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

import android.content.Context;

/** The current smart shot: the app sends it to start or end a shot, the vehicle echoes it. -1 is no shot. */
public class SoloMessageShot extends TLVPacket {

    private final int shotType;

    public SoloMessageShot(int shotType) {
        this.shotType = shotType;
    }

    public int getShotType() {
        return shotType;
    }

    /** Display name of a shot type, or null for an unknown type. */
    public static CharSequence getShotLabel(Context context, int shotType) {
        switch (shotType) {
            case 0:
                return "Selfie";
            case 1:
                return "Orbit";
            case 3:
                return "Zipline";
            case 5:
                return "Follow";
            case 6:
                return "Cable Cam";
            case 7:
                return "Pano";
            default:
                return null;
        }
    }
}
