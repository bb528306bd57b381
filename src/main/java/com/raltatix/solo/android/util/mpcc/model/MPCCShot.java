/*
 * Realm-persisted record of a saved shot. It holds a creation value used as primary key, favorite
 * and deleted flags, a map center as latitude and longitude, a location string, a screenshot byte
 * array and an ordered list of spline waypoints. Each field is exposed through a plain getter and
 * setter pair, with no checks or derived values.
 */
package com.raltatix.solo.android.util.mpcc.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MPCCShot extends RealmObject {
    /**
     * The created value is the primary key, so Realm keeps at most one stored shot per value and
     * callers must give distinct shots distinct values.
     */
    @PrimaryKey
    private long created;
    private boolean isFavorite;
    private double centerLatitude;
    private double centerLongitude;
    private String location;
    private byte[] screenshot;
    /**
     * Waypoints are stored as links to spline point objects; the setter replaces the whole list
     * reference rather than merging entries.
     */
    private RealmList<MPCCSoloSplinePoint> wayPoints;

    /**
     * Deletion is only a flag on the stored object; setting it does not remove the record from
     * Realm.
     */
    private boolean isDeleted;

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public boolean getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public void setCenterLatitude(double centerLatitude) {
        this.centerLatitude = centerLatitude;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public byte[] getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(byte[] screenshot) {
        this.screenshot = screenshot;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public void setCenterLongitude(double centerLongitude) {
        this.centerLongitude = centerLongitude;
    }

    public RealmList<MPCCSoloSplinePoint> getWayPoints() {
        return wayPoints;
    }

    public void setWayPoints(RealmList<MPCCSoloSplinePoint> wayPoints) {
        this.wayPoints = wayPoints;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
