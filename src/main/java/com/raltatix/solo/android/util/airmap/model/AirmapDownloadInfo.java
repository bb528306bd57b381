/*
 * Realm model recording one cached download of safety data: the data type fetched, the search
 * radius, the download time, the record count, and the center and corners of the covered area.
 * AirmapDataUtils.getAirmapDownloadMetadata finds these records by matching dataType and
 * intersecting the stored coordinates with a map box. For that reason the coordinate field names
 * here must stay equal to the strings that utility queries by.
 */
package com.raltatix.solo.android.util.airmap.model;

import android.support.annotation.StringDef;

import io.realm.RealmObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AirmapDownloadInfo extends RealmObject {

    // Airmap data types
    public static final String AREA_DATA_TYPE = "safety_area";
    public static final String ADVISORY_DATA_TYPE = "safety_advisory";

    /**
     * Compared by exact equality in the metadata query; expected to hold one of the two data type
     * constants above.
     */
    private String dataType;
    private int searchRadius;
    private long downloadTimestamp;
    private int dataCount;
    /**
     * Read by field name in bounding box queries; unset fields keep 0.0, which places every point
     * at latitude 0, longitude 0 for those queries.
     */
    private double latitudeCenter;
    private double longitudeCenter;
    private double latitudeNorthEastBound;
    private double longitudeNorthEastBound;
    private double latitudeSouthWestBound;
    private double longitudeSouthWestBound;

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public long getDownloadTimestamp() {
        return downloadTimestamp;
    }

    public void setDownloadTimestamp(long downloadTimestamp) {
        this.downloadTimestamp = downloadTimestamp;
    }

    public double getLatitudeCenter() {
        return latitudeCenter;
    }

    public void setLatitudeCenter(double latitudeCenter) {
        this.latitudeCenter = latitudeCenter;
    }

    public double getLatitudeNorthEastBound() {
        return latitudeNorthEastBound;
    }

    public void setLatitudeNorthEastBound(double latitudeNorthEastBound) {
        this.latitudeNorthEastBound = latitudeNorthEastBound;
    }

    public double getLatitudeSouthWestBound() {
        return latitudeSouthWestBound;
    }

    public void setLatitudeSouthWestBound(double latitudeSouthWestBound) {
        this.latitudeSouthWestBound = latitudeSouthWestBound;
    }

    public double getLongitudeCenter() {
        return longitudeCenter;
    }

    public void setLongitudeCenter(double longitudeCenter) {
        this.longitudeCenter = longitudeCenter;
    }

    public double getLongitudeNorthEastBound() {
        return longitudeNorthEastBound;
    }

    public void setLongitudeNorthEastBound(double longitudeNorthEastBound) {
        this.longitudeNorthEastBound = longitudeNorthEastBound;
    }

    public double getLongitudeSouthWestBound() {
        return longitudeSouthWestBound;
    }

    public void setLongitudeSouthWestBound(double longitudeSouthWestBound) {
        this.longitudeSouthWestBound = longitudeSouthWestBound;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public void setSearchRadius(int searchRadius) {
        this.searchRadius = searchRadius;
    }

    /**
     * Source-retained constraint: lint checks that values annotated with it, such as the dataType
     * parameter of getAirmapDownloadMetadata, are one of the two constants above; nothing is
     * enforced at runtime.
     */
    @StringDef({AREA_DATA_TYPE, ADVISORY_DATA_TYPE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AirmapDataType{}
}
