/*
 * Holds the shared constants and Realm query builders for cached safety-zone data. The constants
 * cover JSON keys for service responses, search radius limits, the stored bound field names, and
 * an advisory date check. The query methods all funnel into filterForIntersects, which matches
 * stored SafetyArea or AirmapDownloadInfo rows by their center and corner coordinates. The public
 * wrappers then add a surface area or data type filter on top. Each builder returns null instead
 * of a query when the Realm is null or closed or a required argument is missing, so callers must
 * null-check the result before running it.
 */
package com.raltatix.solo.android.util.airmap;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.raltatix.solo.android.util.airmap.model.AirmapDownloadInfo;
import com.raltatix.solo.android.util.airmap.model.SafetyArea;
import com.raltatix.solo.android.util.airmap.model.SafetyZoneClassification;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public class AirmapDataUtils {

    // AirMap network utils
    public static final String ID_KEY = "id";
    public static final String BOUNDS_KEY = "bounds";
    public static final String LEVEL_KEY = "level";
    public static final String GEOMETRY_KEY = "geometry";
    public static final String TYPES_KEY = "types";
    public static final String TYPE_KEY = "type";
    public static final String NAME_KEY = "name";
    public static final String NOTICE_KEY = "notice";
    public static final String DISTANCE_KEY = "distance";
    public static final String PHONE_KEY = "phone";
    public static final String DATE_EFFECTIVE_KEY = "date_effective";
    public static final String DATE_EXPIRE_KEY = "date_expire";
    public static final String INSTRUCTIONS_KEY = "instructions";
    public static final String COORDINATES_KEY = "coordinates";
    public static final String ENABLED_KEY = "enabled";
    public static final String NEAREST_ADVISORIES_KEY = "nearest_advisories";

    public static final String AIRMAP_API_KEY = "YOUR_AIRMAP_API_KEY";
    public static final String AIRMAP_UNIQUE_USER_ID = "ACME";
    public static final String AIRMAP_STATUS_URL = "https://api.airmap.io/data/v1/status";
    public static final String AIRMAP_GEOMETRY_URL = "https://api.airmap.io/data/v1/geometry";
    public static final String SAFETY_CLASSIFICATION_SOURCE = AIRMAP_UNIQUE_USER_ID;
    public static final String SAFETY_AREAS_SOURCE = "airmap.io";

    static final String AIRMAP_SAFETY_ZONE_CATEGORIES_FILE = "airmap/safety_zone_categories.json";
    static final String ADVISORY_LEVEL = "advisory_level";
    static final String CATEGORIES_KEY = "categories";


    public static final int MAX_SEARCH_RADIUS = 50000;
    public static final int MIN_SEARCH_RADIUS = 1000;
    public static final int DEFAULT_SEARCH_RADIUS = 20 * 1000;

    public static final LatLng DEFAULT_MAP_CENTER = new LatLng(37.873708, -122.301818);

    // Keys to store metadata about the safety zone downloads.
    public static final String AIRMAP_TYPES = "airmapTypes";
    public static final String CENTER_POINT = "centerPoint";
    public static final String SEARCH_RADIUS = "searchRadius";
    /**
     * These strings are used as Realm field names in queries, so they must match the coordinate
     * fields declared in both SafetyArea and AirmapDownloadInfo; renaming a field there without
     * changing these breaks every bounding box query.
     */
    private static final String LATITUDE_CENTER = "latitudeCenter";
    private static final String LONGITUDE_CENTER = "longitudeCenter";
    private static final String LATITUDE_NORTH_EAST_BOUND = "latitudeNorthEastBound";
    private static final String LONGITUDE_NORTH_EAST_BOUND = "longitudeNorthEastBound";
    private static final String LATITUDE_SOUTH_WEST_BOUND = "latitudeSouthWestBound";
    private static final String LONGITUDE_SOUTH_WEST_BOUND = "longitudeSouthWestBound";
    /**
     * Latitude and longitude field pairs for the stored center, north east and south west points;
     * filterForIntersects tests each pair against the requested box.
     */
    private static final Pair[] BOUNDS_FIELD_NAMES = {
            Pair.create(LATITUDE_CENTER, LONGITUDE_CENTER),
            Pair.create(LATITUDE_NORTH_EAST_BOUND, LONGITUDE_NORTH_EAST_BOUND),
            Pair.create(LATITUDE_SOUTH_WEST_BOUND, LONGITUDE_SOUTH_WEST_BOUND)
    };

    // Allow parsing for safety advisories UTC dates
    private static final String SAFETY_ADVISORY_DATE_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * The trailing Z is matched as a literal character, so the zone comes from the UTC setting in
     * the static block below rather than from the text.
     */
    private static final SimpleDateFormat advisoryDateFormatUTC = new SimpleDateFormat(SAFETY_ADVISORY_DATE_FORMAT_STRING, Locale.US);
    static {
        // Without this the times would be read in the device's default zone and every advisory
        // window would shift by the local offset.
        advisoryDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // Source for safety advisories
    static final String SAFETY_ADVISORIES_SOURCE = "airmap.io";

    private AirmapDataUtils() {
    }

    /**
     * Check if the provided advisory is currently active.
     * @param effectiveDate Advisory's starting effective date. Must be in UTC and in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format.
     * @param expiryDate Advisory's expiry date. Must be in UTC and in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' format.
     * @param currentDate Current date time
     * @return {@code true} if the advisory is active, {@code false} otherwise.
     */
    public static boolean isActive(String effectiveDate, String expiryDate, Date currentDate) {
        // Starts as true, so an advisory counts as active when either date is empty or when either
        // one fails to parse.
        boolean active = true;
        if (!TextUtils.isEmpty(effectiveDate) && !TextUtils.isEmpty(expiryDate)) {
            try {
                // Both ends are inclusive: an advisory whose effective or expiry instant equals
                // currentDate is still active.
                active = advisoryDateFormatUTC.parse(effectiveDate).compareTo(currentDate) <= 0
                        && advisoryDateFormatUTC.parse(expiryDate).compareTo(currentDate) >= 0;
            } catch (ParseException e) {
                Timber.e(e, "Unable to parse effective or expiry date");
            }
        }

        return active;
    }

    //********************************************************************************
    // Realm Query
    //********************************************************************************

    public static RealmQuery<SafetyZoneClassification> getSafetyZoneClassificationsQuery(Realm realm) {
        return realm.where(SafetyZoneClassification.class);
    }

    public static RealmQuery<SafetyArea> getSafetyZonesForBoundingBoxQuery(Realm realm, LatLngBounds bounds, double minSurfaceArea) {
        RealmQuery<SafetyArea> query = getSafetyZonesForBoundingBoxQuery(realm, bounds);
        // Keeps only areas whose surfaceArea is strictly greater than minSurfaceArea; a null base
        // query passes through as null.
        return query == null ? null : query.greaterThan("surfaceArea", minSurfaceArea);
    }

    public static RealmQuery<SafetyArea> getSafetyZonesForBoundingBoxQuery(Realm realm, LatLngBounds boundingBox) {
        return filterForIntersects(realm, SafetyArea.class, boundingBox);
    }

    public static RealmQuery<AirmapDownloadInfo> getAirmapDownloadMetadata(Realm realm, @AirmapDownloadInfo.AirmapDataType String dataType, LatLngBounds boundingBox){
        // A null or empty type returns no query, before the Realm or box is checked.
        if (TextUtils.isEmpty(dataType)) {
            return null;
        }

        RealmQuery<AirmapDownloadInfo> query = filterForIntersects(realm, AirmapDownloadInfo.class, boundingBox);
        if(query != null) {
            // Realm query methods modify and return the same query, so the result of equalTo need
            // not be reassigned.
            query.equalTo("dataType", dataType);
        }

        return query;
    }

    public static RealmQuery<SafetyArea> getSurroundingSafetyZones(Realm realm, LatLng point){
        RealmQuery<SafetyArea> query = null;
        // Matches zones whose stored rectangle contains the point, inclusive on all four edges.
        // Example: south west (37.8, -122.3) and north east (37.9, -122.2) match the point (37.85,
        // -122.25). Longitudes are compared directly.
        if(realm != null && !realm.isClosed() && point != null){
            query = realm.where(SafetyArea.class);
            query.beginGroup()
                    .lessThanOrEqualTo(LATITUDE_SOUTH_WEST_BOUND, point.latitude)
                    .greaterThanOrEqualTo(LATITUDE_NORTH_EAST_BOUND, point.latitude)
                    .endGroup()
                    .beginGroup()
                    .lessThanOrEqualTo(LONGITUDE_SOUTH_WEST_BOUND, point.longitude)
                    .greaterThanOrEqualTo(LONGITUDE_NORTH_EAST_BOUND, point.longitude)
                    .endGroup();
        }

        return query;
    }

    /**
     * Builds a query for the objects whose stored bounds intersect the given bounding box.
     * @return the query, or {@code null} if the realm is missing or closed, or an argument is null.
     */
    private static <T extends RealmObject> RealmQuery<T> filterForIntersects(Realm realm, Class<T> dataClass, LatLngBounds boundingBox) {
        RealmQuery<T> query = null;
        if (realm != null && !realm.isClosed() && boundingBox != null && dataClass != null) {
            query = realm.where(dataClass);
            // Joins the per-point groups with or(); the flag keeps an or() from being placed
            // before the first group.
            boolean first = true;
            for (Pair<String, String> pointFieldNames : BOUNDS_FIELD_NAMES) {
                if (first) {
                    first = false;
                } else {
                    query = query.or();
                }

                String latitudeFieldName = pointFieldNames.first;
                String longitudeFieldName = pointFieldNames.second;
                // The stored point's latitude must lie within the box, inclusive; LatLngBounds
                // keeps the southwest latitude at or below the northeast latitude, so this range
                // is ordered.
                query.beginGroup().between(latitudeFieldName, boundingBox.southwest.latitude, boundingBox.northeast.latitude);
                // A box whose south west longitude is greater than its north east longitude spans
                // the 180th meridian. A stored longitude then matches when it is at or east of the
                // west edge, or at or west of the east edge. Example: a box from 170 to -170
                // matches 175 through the first test and -175 through the second.
                if (boundingBox.southwest.longitude <= boundingBox.northeast.longitude) {
                    query = query.between(longitudeFieldName, boundingBox.southwest.longitude, boundingBox.northeast.longitude);
                } else {
                    query = query.beginGroup().greaterThanOrEqualTo(longitudeFieldName, boundingBox.southwest.longitude)
                            .or()
                            .lessThanOrEqualTo(longitudeFieldName, boundingBox.northeast.longitude).endGroup();
                }
                query.endGroup();
            }

            // Check if the bounding box is within a zone.
            LatLng[] pointsToCheck = new LatLng[]{boundingBox.getCenter(), boundingBox.northeast, boundingBox.southwest};
            for (LatLng test : pointsToCheck) {
                query.or().beginGroup()
                        .lessThanOrEqualTo(LATITUDE_SOUTH_WEST_BOUND, test.latitude)
                        .greaterThanOrEqualTo(LATITUDE_NORTH_EAST_BOUND, test.latitude);

                if (boundingBox.southwest.longitude <= boundingBox.northeast.longitude) {
                    query = query.lessThanOrEqualTo(LONGITUDE_SOUTH_WEST_BOUND, test.longitude)
                            .greaterThanOrEqualTo(LONGITUDE_NORTH_EAST_BOUND, test.longitude);
                } else {
                    // For a wrapping box, the stored longitude range test is split into two
                    // alternatives joined by or(), as in the first loop.
                    query = query.beginGroup().lessThanOrEqualTo(LONGITUDE_SOUTH_WEST_BOUND, test.longitude)
                            .or()
                            .greaterThanOrEqualTo(LONGITUDE_NORTH_EAST_BOUND, test.longitude).endGroup();
                }

                query.endGroup();
            }
        }

        // Null when the guard fails; otherwise an OR of six groups: three stored points inside the
        // box, then three box points inside a stored rectangle.
        return query;
    }
}
