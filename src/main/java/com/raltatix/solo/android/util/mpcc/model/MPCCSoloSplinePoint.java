/*
 * Holds one saved keyframe as a Realm-persisted object: plain fields with matching getters and
 * setters and no logic of their own.
 */
package com.raltatix.solo.android.util.mpcc.model;

import io.realm.RealmObject;

/**
 * Realm-stored keyframe of a saved multi-point cable cam shot, as the drone's spline point holds it.
 */
public class MPCCSoloSplinePoint extends RealmObject {

    /**
     * Realm persists each of these fields as is; the setters store any value without range checks,
     * so units and ranges are whatever callers write.
     */
    private int version;
    private int absAltReference;
    private int index;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * pitch, yaw and uPosition are float while the position fields are double, so values set here
     * keep only float precision, about seven significant digits.
     */
    private float pitch;
    private float yaw;
    private float uPosition;
    /**
     * A raw int; this class defines no values for it.
     */
    private int status;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getAbsAltReference() {
        return absAltReference;
    }

    public void setAbsAltReference(int absAltReference) {
        this.absAltReference = absAltReference;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getUPosition() {
        return uPosition;
    }

    public void setUPosition(float uPosition) {
        this.uPosition = uPosition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }


}
