// Stand-in for the drone-client library's SoloRewindOptions, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Return-home options: rewind on or off, what to do at home, rewind distance in metres. */
public class SoloRewindOptions extends TLVPacket {

    /** 0 land, 1 hover at home. */
    public @interface ReturnPreference {
    }

    private final boolean rewindEnabled;
    @ReturnPreference
    private final int returnPreference;
    private final float rewindDistance;

    public SoloRewindOptions(boolean rewindEnabled, @ReturnPreference int returnPreference, float rewindDistance) {
        this.rewindEnabled = rewindEnabled;
        this.returnPreference = returnPreference;
        this.rewindDistance = rewindDistance;
    }

    public boolean isRewindEnabled() {
        return rewindEnabled;
    }

    @ReturnPreference
    public int getReturnPreference() {
        return returnPreference;
    }

    public float getRewindDistance() {
        return rewindDistance;
    }
}
