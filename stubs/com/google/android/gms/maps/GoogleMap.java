/*
 * Stand-in for the Google Maps API (Play services is absent here), written from the app's and
 * android-maps-utils' calls: it keeps what is added to the map; nothing is fetched.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    final List<TileOverlay> tileOverlays = new ArrayList<>();

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private int mapType = MAP_TYPE_NORMAL;
    OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(markers, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        final Polygon polygon = new Polygon(polygons, options);
        polygons.add(polygon);
        view.invalidate();
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        final Circle circle = new Circle(circles, options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    /**
     * The real clear also removes tile overlays; here tileOverlays stay, so a layer added before
     * clear is still drawn after it.
     */
    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        view.invalidate();
    }

    /** What is on the map now (stand-in only: lets a run or test see what the app drew). */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        view.invalidate();
        if (cameraChangeListener != null)
            cameraChangeListener.onCameraChange(camera);
    }

    /** No animation here: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public int getMapType() { return mapType; }
    /**
     * The type is only stored: MapView draws the same plain ground whatever the type, where the
     * real map switches between road, satellite, terrain, hybrid or no imagery.
     */
    public void setMapType(int type) { mapType = type; view.invalidate(); }
    /**
     * Padding is ignored here, so camera fits and the projection use the whole view, while the
     * real map moves its centre and controls inward.
     */
    public void setPadding(int left, int top, int right, int bottom) { }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
    /**
     * Marker, polygon and polyline click listeners are dropped here, so taps on them never reach
     * the app.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { }

    /** Nothing loads here, so the map counts as loaded once the main thread is free. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** The view's own drawing of the map. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
