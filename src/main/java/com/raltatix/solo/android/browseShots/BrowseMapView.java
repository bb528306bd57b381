/*
 * Shows a saved shot as a static hybrid map of its waypoints and spline, then saves a snapshot of
 * that map for the shot. loadData stores the shot, runs the MapView lifecycle itself and requests
 * the map. onMapReady adds the markers and polyline, then chains two map-loaded callbacks: the
 * first fits the camera to the waypoints, the second captures the image. The shot field is shared
 * by both callbacks, so loadData must run first.
 */
package com.raltatix.solo.android.browseShots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.util.geo.GeoTools;
import com.raltatix.solo.android.util.images.ImageHelper;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;
import com.raltatix.solo.android.util.mpcc.model.MPCCSoloSplinePoint;

import java.util.ArrayList;
import java.util.List;

public class BrowseMapView extends MapView implements OnMapReadyCallback {

    /**
     * Set by loadData and read later by onMapReady and the snapshot callback, so it must be
     * non-null before the map is ready.
     */
    private MPCCShot shot;

   private final GoogleMap.SnapshotReadyCallback snapShotReadyCallback = new GoogleMap.SnapshotReadyCallback() {
       @Override
       public void onSnapshotReady(Bitmap snapshot) {
           // Stores the rendered bitmap as bytes under the shot's creation value, passing null as
           // the third argument.
           MPCCBrowserDataUtils.getInstance(getContext()).updateScreenshot(shot.getCreated(), ImageHelper.convertBitmapToByte(snapshot), null);
       }

   };

    public BrowseMapView(Context context) {
        super(context);
    }

    public BrowseMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowseMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BrowseMapView(Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * Calls onCreate with no saved state and onResume itself, so the view renders without a host
     * forwarding lifecycle events. MapsInitializer runs first so BitmapDescriptorFactory can be
     * used when markers are built.
     */
    public void loadData(MPCCShot shot) {
        this.shot = shot;

        MapsInitializer.initialize(getContext());
        super.onCreate(null);
        super.onResume();

        getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        final UiSettings uiSettings = googleMap.getUiSettings();
        // With all gestures off, the map acts as a fixed preview rather than an interactive map.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        ArrayList<CableCamState.SeekWp> latLngPnts = new ArrayList<>();
        for (MPCCSoloSplinePoint wp : shot.getWayPoints())
            latLngPnts.add(new CableCamState.SeekWp(wp.getLatitude(), wp.getLongitude(), wp.getAltitude(), 0));
        for (CableCamState.SeekWp point : latLngPnts) {
            LatLng latLng = GeoTools.LatLongToLatLng(point);
            MarkerOptions m = new MarkerOptions()
                    .position(latLng)
                    .draggable(false)
                    .flat(true)
                    .visible(true)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.cable_end_point));
            googleMap.addMarker(m);
            // Only waypoints go into the bounds, not spline points. With no waypoints,
            // builder.build() later throws IllegalStateException.
            builder.include(latLng);
        }

        // Builds the interpolated path between the waypoints. Its points are converted one by one
        // into map LatLngs.
        List<LatLongAlt> spline = CableCamState.reloadSpline(latLngPnts);
        List<com.google.android.gms.maps.model.LatLng> latLngPts = new ArrayList<>();

        for (LatLongAlt splineVal : spline) {
            com.google.android.gms.maps.model.LatLng waypointLoc = GeoTools.LatLongToLatLng(splineVal);
            latLngPts.add(waypointLoc);
        }
        PolylineOptions pol = new PolylineOptions()
                .color(getResources().getColor(R.color.spline_load_color))
                .width(6f)
                .geodesic(true)
                .zIndex(1);

        Polyline shotLine = googleMap.addPolyline(pol);
        shotLine.setPoints(latLngPts);

        // The camera is moved only after the first load. newLatLngBounds with padding throws if
        // the map has not been laid out with a size yet.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Fits all waypoint markers inside the view with 50 pixels of padding on each
                // side.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                googleMap.moveCamera(cu);

                // Take the snapshot once the map has finished rendering at the new camera position
                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // The second listener replaced the first, so this snapshot is taken once,
                        // after the re-render at the fitted camera.
                        googleMap.snapshot(snapShotReadyCallback);
                    }
                });
            }
        });
    }
}
