// Stand-in for the drone-client library's SoloPanoStatus, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Progress of a running photo pano, sent by the vehicle. */
public class SoloPanoStatus extends TLVPacket {

    private final int currentStep;
    private final int totalSteps;

    public SoloPanoStatus(int currentStep, int totalSteps) {
        this.currentStep = currentStep;
        this.totalSteps = totalSteps;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
