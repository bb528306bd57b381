/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's and
 * android-maps-utils' calls: it keeps what is added to the map; nothing is fetched.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator with a 256 px world at zoom 0, centred on the camera target in a view of the given
 * size. No tilt or bearing.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Position on the zoom-0 world, 0..256. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    static double worldY(double latitude) {
        final double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256.0;
    }

    private double scale() {
        return Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        final double s = scale();
        return new Point((int) Math.round((worldX(location.longitude) - worldX(camera.target.longitude)) * s + width / 2.0),
                (int) Math.round((worldY(location.latitude) - worldY(camera.target.latitude)) * s + height / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        final double s = scale();
        final double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / s;
        final double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / s;
        final double lng = x / 256.0 * 360.0 - 180.0;
        final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256.0))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        final LatLng nearLeft = fromScreenLocation(new Point(0, height));
        final LatLng nearRight = fromScreenLocation(new Point(width, height));
        final LatLng farLeft = fromScreenLocation(new Point(0, 0));
        final LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
