/*
 * Realm model for one safety zone, holding its raw geometry JSON, contact, validity dates and
 * classification, plus a precomputed bounding rectangle and surface area.
 * createSafetyArea(JSONObject) fills it from a service record. setBoundsForSafetyArea turns the
 * record's bounds polygon into the center, corner and area fields that the query builders in
 * AirmapDataUtils filter on. The other createSafetyArea copies an existing instance field by
 * field, and generateGeoJsonLayer turns the stored geometry into a map layer colored by the
 * classification level.
 */
package com.raltatix.solo.android.util.airmap.model;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.geojson.GeoJsonLayer;
import com.google.maps.android.geojson.GeoJsonPolygonStyle;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.airmap.AirmapDataUtils;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SafetyArea extends RealmObject {

    /**
     * Realm requires this to be unique among stored SafetyArea rows.
     */
    @PrimaryKey
    private String id;
    private String created;
    private int createdVersion;
    private String source;
    /**
     * The JSON factory below leaves this null, and generateGeoJsonLayer then falls back to the
     * "info" level.
     */
    private SafetyZoneClassification classification;
    private String name;
    private String geometry;
    private String contact;
    /**
     * These fields are derived from the bounds polygon in setBoundsForSafetyArea, not read from
     * JSON directly; their names must match the strings AirmapDataUtils queries by.
     */
    private double latitudeCenter;
    private double longitudeCenter;
    private double latitudeNorthEastBound;
    private double longitudeNorthEastBound;
    private double latitudeSouthWestBound;
    private double longitudeSouthWestBound;
    /**
     * Spherical area of the bounds polygon in square meters, used by the minimum-area query
     * filter.
     */
    private double surfaceArea;
    private String type;
    private String effectiveDate;
    private String expireDate;

    /**
     * Realm needs a public no-argument constructor to instantiate model objects.
     */
    public SafetyArea() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public int getCreatedVersion() {
        return createdVersion;
    }

    public void setCreatedVersion(int createdVersion) {
        this.createdVersion = createdVersion;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SafetyZoneClassification getClassification() {
        return classification;
    }

    public void setClassification(SafetyZoneClassification classification) {
        this.classification = classification;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public double getLatitudeCenter() {
        return latitudeCenter;
    }

    public void setLatitudeCenter(double latitudeCenter) {
        this.latitudeCenter = latitudeCenter;
    }

    public double getLongitudeCenter() {
        return longitudeCenter;
    }

    public void setLongitudeCenter(double longitudeCenter) {
        this.longitudeCenter = longitudeCenter;
    }

    public double getLatitudeNorthEastBound() {
        return latitudeNorthEastBound;
    }

    public void setLatitudeNorthEastBound(double latitudeNorthEastBound) {
        this.latitudeNorthEastBound = latitudeNorthEastBound;
    }

    public double getLongitudeSouthWestBound() {
        return longitudeSouthWestBound;
    }

    public void setLongitudeSouthWestBound(double longitudeSouthWestBound) {
        this.longitudeSouthWestBound = longitudeSouthWestBound;
    }

    public double getLatitudeSouthWestBound() {
        return latitudeSouthWestBound;
    }

    public void setLatitudeSouthWestBound(double latitudeSouthWestBound) {
        this.latitudeSouthWestBound = latitudeSouthWestBound;
    }

    public double getLongitudeNorthEastBound() {
        return longitudeNorthEastBound;
    }

    public void setLongitudeNorthEastBound(double longitudeNorthEastBound) {
        this.longitudeNorthEastBound = longitudeNorthEastBound;
    }

    public double getSurfaceArea() {
        return surfaceArea;
    }

    public void setSurfaceArea(double surfaceArea) {
        this.surfaceArea = surfaceArea;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    //***********************************************************************************************
    // Util
    //***********************************************************************************************

    public static SafetyArea createSafetyArea(SafetyArea other) {
        // Null input returns null rather than an empty area.
        SafetyArea safetyArea = null;
        if (other != null) {
            // An instance made with new is not attached to any Realm, so the copy can be changed
            // outside a transaction; every field must be listed here, or the copy silently loses
            // it.
            safetyArea = new SafetyArea();
            safetyArea.setId(other.getId());
            safetyArea.setCreated(other.getCreated());
            safetyArea.setCreatedVersion(other.getCreatedVersion());
            safetyArea.setSource(other.getSource());
            // The classification goes through its own factory rather than being assigned by
            // reference.
            safetyArea.setClassification(SafetyZoneClassification.createSafetyZoneClassification(other.getClassification()));
            safetyArea.setName(other.getName());
            safetyArea.setGeometry(other.getGeometry());
            safetyArea.setLatitudeCenter(other.getLatitudeCenter());
            safetyArea.setLongitudeCenter(other.getLongitudeCenter());
            safetyArea.setLatitudeNorthEastBound(other.getLatitudeNorthEastBound());
            safetyArea.setLongitudeNorthEastBound(other.getLongitudeNorthEastBound());
            safetyArea.setLatitudeSouthWestBound(other.getLatitudeSouthWestBound());
            safetyArea.setLongitudeSouthWestBound(other.getLongitudeSouthWestBound());
            safetyArea.setSurfaceArea(other.getSurfaceArea());
            safetyArea.setContact(other.getContact());
            safetyArea.setType(other.getType());
            safetyArea.setEffectiveDate(other.getEffectiveDate());
            safetyArea.setExpireDate(other.getExpireDate());
        }

        return safetyArea;
    }

    public static SafetyArea createSafetyArea(JSONObject zoneObject) {
        // optString returns an empty string for a missing key, so absent fields arrive as ""
        // rather than null; created, createdVersion, source and classification stay unset here.
        SafetyArea safetyArea = new SafetyArea();
        safetyArea.setId(zoneObject.optString(AirmapDataUtils.ID_KEY));
        safetyArea.setName(zoneObject.optString(AirmapDataUtils.NAME_KEY));
        safetyArea.setContact(zoneObject.optString(AirmapDataUtils.PHONE_KEY));
        safetyArea.setType(zoneObject.optString(AirmapDataUtils.TYPE_KEY));
        safetyArea.setEffectiveDate(zoneObject.optString(AirmapDataUtils.DATE_EFFECTIVE_KEY));
        safetyArea.setExpireDate(zoneObject.optString(AirmapDataUtils.DATE_EXPIRE_KEY));
        // When the value is a nested JSON object, optString returns its JSON text, which
        // generateGeoJsonLayer later parses back; bounds is handled the same way on the next line.
        safetyArea.setGeometry(zoneObject.optString(AirmapDataUtils.GEOMETRY_KEY));
        setBoundsForSafetyArea(safetyArea, zoneObject.optString(AirmapDataUtils.BOUNDS_KEY));

        return safetyArea;
    }


        private static void setBoundsForSafetyArea(SafetyArea safetyArea, String zoneBounds) {
            // A null area or empty bounds text leaves every coordinate field and surfaceArea at
            // 0.0.
            if (safetyArea != null && !TextUtils.isEmpty(zoneBounds)) {
                try {
                    JSONObject boundsObject = new JSONObject(zoneBounds);
                    JSONArray boundsMultiArray = boundsObject.getJSONArray(AirmapDataUtils.COORDINATES_KEY);
                    // Only the first ring of the coordinates array is read; any further rings are
                    // ignored.
                    JSONArray boundArray = boundsMultiArray.getJSONArray(0);
                    final int boundsCount = boundArray.length();
                    double currentLongitude;
                    double currentLatitude;

                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                    LatLng currentLatLng;
                    JSONArray values;
                    List<LatLng> safetyAreaBounds = new ArrayList<>(boundsCount);
                    for (int j = 0; j < boundsCount; j++) {
                        values = boundArray.getJSONArray(j);
                        // Each position is [longitude, latitude], so index 1 is latitude and index
                        // 0 is longitude.
                        currentLatitude = values.getDouble(1);
                        currentLongitude = values.getDouble(0);
                        currentLatLng = new LatLng(currentLatitude, currentLongitude);
                        boundsBuilder.include(currentLatLng);
                        safetyAreaBounds.add(currentLatLng);
                    }

                    // build throws IllegalStateException when no point was included, so an empty
                    // ring is not caught by the JSONException handler below. Example: the ring
                    // (-122.3, 37.8), (-122.2, 37.8), (-122.2, 37.9) gives south west (37.8,
                    // -122.3), north east (37.9, -122.2) and center (37.85, -122.25).
                    LatLngBounds latLngBounds = boundsBuilder.build();
                    safetyArea.setLatitudeCenter(latLngBounds.getCenter().latitude);
                    safetyArea.setLongitudeCenter(latLngBounds.getCenter().longitude);
                    safetyArea.setLatitudeNorthEastBound(latLngBounds.northeast.latitude);
                    safetyArea.setLongitudeNorthEastBound(latLngBounds.northeast.longitude);
                    safetyArea.setLatitudeSouthWestBound(latLngBounds.southwest.latitude);
                    safetyArea.setLongitudeSouthWestBound(latLngBounds.southwest.longitude);
                    // Computed from the polygon's own points, not the rectangle, so a triangle
                    // yields half its rectangle's area.
                    double surfaceArea = SphericalUtil.computeArea(safetyAreaBounds);
                    safetyArea.setSurfaceArea(surfaceArea);

                } catch (JSONException e) {
                    Timber.e(e, "Error parsing bounding box for safety area.");
                }
            }
        }

        /**
         * Generates a geoJson object that represents the given safety area object.
         * @param res Resources used for retrieving colors
         * @param safetyArea Safety zone used to build the layer
         * @return The created {@link GeoJsonLayer}.
         * @throws JSONException if the safety area's geometry can't be parsed
         */
        public static GeoJsonLayer generateGeoJsonLayer(Resources res, SafetyArea safetyArea) throws
                JSONException {
            SafetyZoneClassification safetyZoneClassification = safetyArea.getClassification();
            // Without a classification the zone is colored as level "info".
            String safetyZoneLevel = safetyZoneClassification == null ? "info" : safetyZoneClassification.getLevel();
            // Throws JSONException when the stored geometry is not JSON object text, such as the
            // empty string stored for a record lacking geometry.
            JSONObject safetyZoneGeometry = new JSONObject(safetyArea.getGeometry());

            // The layer is built without a map, so it is not drawn until the caller attaches one.
            GeoJsonLayer safetyZoneLayer = new GeoJsonLayer(null, safetyZoneGeometry);

            // The default polygon style applies to every polygon feature in the layer that has no
            // style of its own.
            GeoJsonPolygonStyle geoJsonStyle = safetyZoneLayer.getDefaultPolygonStyle();
            geoJsonStyle.setGeodesic(true);
            // The fill color is chosen per level by
            // SafetyZoneClassification.getMarkerColorPerLevel, while the outline uses a fixed grey
            // at width 4.
            geoJsonStyle.setFillColor(res.getColor(SafetyZoneClassification.getMarkerColorPerLevel(safetyZoneLevel)));
            geoJsonStyle.setStrokeColor(res.getColor(R.color.light_grey2));
            geoJsonStyle.setStrokeWidth(4);
            geoJsonStyle.setVisible(true);

            return safetyZoneLayer;
        }
}
