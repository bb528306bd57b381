// Stand-in for the drone-client library's MathUtils, written from the app's calls.
package com.raltatix.services.android.lib.util;

import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;

/** Geodesic helpers on a spherical earth. */
public class MathUtils {

    private static final double RADIUS_OF_EARTH = 6378137.0; // metres

    /** Great-circle distance in metres. */
    public static double getDistance2D(LatLong from, LatLong to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * RADIUS_OF_EARTH * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Straight-line distance in metres, altitude included. */
    public static double getDistance3D(LatLongAlt from, LatLongAlt to) {
        double horizontal = getDistance2D(from, to);
        double vertical = to.getAltitude() - from.getAltitude();
        return Math.hypot(horizontal, vertical);
    }

    /** Offsets a point by metres north and metres east; the longitude wraps into [-180, 180). */
    public static LatLong addDistance(LatLong from, double northMeters, double eastMeters) {
        double dLat = northMeters / RADIUS_OF_EARTH;
        double dLon = eastMeters / (RADIUS_OF_EARTH * Math.cos(Math.toRadians(from.getLatitude())));
        double lon = from.getLongitude() + Math.toDegrees(dLon);
        return new LatLong(from.getLatitude() + Math.toDegrees(dLat), (lon % 360 + 540) % 360 - 180);
    }

    /** The point reached from origin along a bearing (degrees from north) over a distance in metres. */
    public static LatLong newCoordFromBearingAndDistance(LatLong origin, double bearing, double distance) {
        double lat = Math.toRadians(origin.getLatitude());
        double lon = Math.toRadians(origin.getLongitude());
        double brng = Math.toRadians(bearing);
        double dr = distance / RADIUS_OF_EARTH;

        double lat2 = Math.asin(Math.sin(lat) * Math.cos(dr) + Math.cos(lat) * Math.sin(dr) * Math.cos(brng));
        double lon2 = lon + Math.atan2(Math.sin(brng) * Math.sin(dr) * Math.cos(lat),
                Math.cos(dr) - Math.sin(lat) * Math.sin(lat2));
        return new LatLong(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }
}
