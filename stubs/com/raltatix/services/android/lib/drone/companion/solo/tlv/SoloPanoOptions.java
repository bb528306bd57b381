// Stand-in for the drone-client library's SoloPanoOptions, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Options of the pano shot. */
public class SoloPanoOptions extends TLVPacket {

    /** 0 video, 1 photo, 2 video with yaw speed: the shot's pano preferences. */
    public @interface PanoPreference {
    }

    @PanoPreference
    private final int panoPreference;
    private final boolean isRunning;
    private final short panAngle;
    private float degreesPerSecondYawSpeed;
    private final float cameraFOV;

    public SoloPanoOptions(@PanoPreference int panoPreference, boolean isRunning, short panAngle,
                           float degreesPerSecondYawSpeed, float cameraFOV) {
        this.panoPreference = panoPreference;
        this.isRunning = isRunning;
        this.panAngle = panAngle;
        this.degreesPerSecondYawSpeed = degreesPerSecondYawSpeed;
        this.cameraFOV = cameraFOV;
    }

    @PanoPreference
    public int getPanoPreference() {
        return panoPreference;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public short getPanAngle() {
        return panAngle;
    }

    public void setDegreesPerSecondYawSpeed(float degreesPerSecondYawSpeed) {
        this.degreesPerSecondYawSpeed = degreesPerSecondYawSpeed;
    }

    public float getCameraFOV() {
        return cameraFOV;
    }
}
