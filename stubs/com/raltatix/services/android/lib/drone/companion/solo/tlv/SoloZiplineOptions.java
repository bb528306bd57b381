// Stand-in for the drone-client library's SoloZiplineOptions, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv;

/** Options of the zipline shot: cruise speed (m/s, sign gives the direction), 3D path, camera lock. */
public class SoloZiplineOptions extends TLVPacket {

    private float cruiseSpeed;
    private boolean is3D;
    private boolean cameraLock;

    public SoloZiplineOptions(float cruiseSpeed, boolean is3D, boolean cameraLock) {
        this.cruiseSpeed = cruiseSpeed;
        this.is3D = is3D;
        this.cameraLock = cameraLock;
    }

    public float getCruiseSpeed() {
        return cruiseSpeed;
    }

    public void setCruiseSpeed(float cruiseSpeed) {
        this.cruiseSpeed = cruiseSpeed;
    }

    public boolean is3D() {
        return is3D;
    }

    public void setIs3D(boolean is3D) {
        this.is3D = is3D;
    }

    public boolean isCameraLock() {
        return cameraLock;
    }

    public void setCameraLock(boolean cameraLock) {
        this.cameraLock = cameraLock;
    }
}
