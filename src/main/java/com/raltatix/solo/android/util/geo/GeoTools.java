/*
 * Stateless geometry helpers that convert between the Google Maps LatLng and the app's LatLong
 * types, build bounds around a centre, and test whether a point lies inside a polygon, using turn
 * to find each edge's side.
 */
package com.raltatix.solo.android.util.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.raltatix.services.android.lib.coordinate.LatLong;

import java.util.List;

public class GeoTools {

    public static LatLng LatLongToLatLng(LatLong point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    public static LatLong LatLngToLatLong(LatLng point) {
        return new LatLong(point.latitude, point.longitude);
    }

    public static LatLngBounds createBoundingBox(LatLng center, int radius) {
        // computeOffset takes metres and a heading in degrees from north, so both corners lie
        // radius metres away along the diagonals; the edges end up about 0.707 × radius from the
        // centre, e.g. radius 100 gives roughly 71 m.
        LatLng northEast = SphericalUtil.computeOffset(center, radius, 45);
        LatLng southWest = SphericalUtil.computeOffset(center, radius, 225);

        return new LatLngBounds(southWest, northEast);
    }

    /**
     * Cross product in a plane with longitude as x and latitude as y; zero means collinear, e.g.
     * first (lat 0, lon 0), second (lat 0, lon 10), point (lat 5, lon 3) gives 3·0 − 5·10 = −50.
     */
    public static double turn(LatLng lineFirst, LatLng lineSecond, LatLng point){
        return
                ((point.longitude - lineFirst.longitude) *
                        (lineSecond.latitude - lineFirst.latitude)) -
                        ((point.latitude - lineFirst.latitude) *
                                (lineSecond.longitude - lineFirst.longitude));
    }

    //Winding number test: the point is inside when the winding number is non-zero
    public static boolean pointInPolygon(LatLng point, List<LatLng> polygon) {
        boolean inPolygon = false;
        int polygonCount = polygon.size();

        if (polygonCount >= 2) {
            int windingNum = 0;

            // Only neighbouring list entries form edges, so a list of n points yields n−1 edges.
            for (int i = 0; i < polygonCount-1; i++) {
                if (polygon.get(i).longitude <= point.longitude) {
                    if ((polygon.get(i+1).longitude > point.longitude) &&
                            (turn(polygon.get(i), polygon.get(i+1), point) > 0))
                        windingNum = windingNum + 1;
                }
                else
                {
                    if ((polygon.get(i+1).longitude <= point.longitude) &&
                            turn(polygon.get(i), polygon.get(i+1), point) < 0)
                        windingNum = windingNum - 1;
                }
            }

            inPolygon = windingNum != 0;
        }

        return inPolygon;
    }
}
