// Stand-in for the drone-client library's SoloSplinePoint, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc;

import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;

/** One keyframe of a multi-point cable-cam spline. */
public class SoloSplinePoint extends TLVPacket {

    private final int version;
    private final int absAltReference;
    private final int index;
    private final LatLongAlt coordinate;
    private final float pitch;
    private final float yaw;
    private final float uPosition;
    private final int status;

    public SoloSplinePoint(int version, int absAltReference, int index, LatLongAlt coordinate,
                           float pitch, float yaw, float uPosition, int status) {
        this.version = version;
        this.absAltReference = absAltReference;
        this.index = index;
        this.coordinate = coordinate;
        this.pitch = pitch;
        this.yaw = yaw;
        this.uPosition = uPosition;
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public int getAbsAltReference() {
        return absAltReference;
    }

    public int getIndex() {
        return index;
    }

    public LatLongAlt getCoordinate() {
        return coordinate;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public float getUPosition() {
        return uPosition;
    }

    public int getStatus() {
        return status;
    }
}
