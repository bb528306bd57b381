/*
 * Base map screen that wraps a TouchMapView, forwards the fragment lifecycle to it and reaches the
 * GoogleMap only through getMapAsync callbacks. Fused location updates, active between onStart and
 * onStop, move a user marker. Each updateDroneOnMap call moves a drone marker and extends a white
 * flight-path polyline. updateMapTiles runs on start, on map-type broadcasts and whenever the
 * offline flag flips; with the Mapbox provider a tile overlay replaces the base map. The download
 * button passes the visible bounds to the app's MapDownloader, and its listener drives the
 * progress bar and the Contract callbacks, while a static field carries the camera position from
 * one map to the next.
 */
package com.raltatix.solo.android.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.fragment.settings.general.MapProviderFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.geo.GeoTools;
import com.raltatix.solo.android.util.maps.mapbox.MapboxTileProvider;
import com.raltatix.solo.android.util.maps.mapbox.offline.MapDownloader;
import com.raltatix.solo.android.widget.TouchMapView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Map screen base: hosts the TouchMapView (R.id.map_view), draws the drone with its flight path
 * and the user's location, and keeps the camera on the drone while goToDrone is set. The map
 * follows the map type setting; with the Mapbox provider it draws Mapbox's tiles for the map type,
 * from the map's offline database while the phone is on the vehicle's link, and its download button
 * stores the visible area there. The host activity implements Contract.
 */
public abstract class BaseMapFragment extends BaseFragment {

    /**
     * Checked in onAttach; the download start and completion are reported to it while the fragment
     * is attached.
     */
    public interface Contract {
        void onMapDownloadStarted();

        void onMapDownloadCompleted();
    }

    /**
     * Interval in milliseconds for user location updates, requested at high accuracy.
     */
    private static final long USER_LOCATION_INTERVAL = 1000L;

    /**
     * A download takes the visible area at the current zoom level and this many closer ones.
     */
    private static final int EXTRA_DOWNLOAD_ZOOM_LEVELS = 2;

    /**
     * Matches local broadcasts with the action pref_map_type; on each one mapTypeReceiver rebuilds
     * the tiles.
     */
    private static final IntentFilter mapTypeFilter = new IntentFilter("pref_map_type");

    /**
     * The last camera position of any map, shared so the next map opens where the last one was.
     */
    private static CameraPosition lastCameraPosition;

    /**
     * While true, every updateDroneOnMap call without zoomToDrone animates the camera onto the
     * drone at the current zoom; it is protected so subclasses can stop the following.
     */
    protected final AtomicBoolean goToDrone = new AtomicBoolean(true);

    /**
     * Set in onViewCreated; getMapAsync, showMap and hideMap check it for null, while onStart, the
     * other lifecycle forwards and getMapCenter expect it to be set.
     */
    protected TouchMapView mapView;
    /**
     * Both markers are created on the first fix and only moved afterwards; a null userMarker means
     * no user fix has been drawn, which goToUserLocation and the first-fix framing depend on.
     */
    protected Marker droneMarker;
    protected Marker userMarker;
    private Polyline flightPath;
    /**
     * Set by the first map-ready callback; getBoundingBox and startMapDownload read it directly
     * and treat null as a map that is not ready yet.
     */
    private GoogleMap readyMap;

    private Contract contract;
    private FusedLocationProviderClient locationClient;

    private View downloadButton;
    private ProgressBar downloadBar;
    /**
     * The overlay now on the map, or null while the base map draws its own tiles; kept so the next
     * updateMapTiles call can remove it before adding a new one.
     */
    private TileOverlay tileOverlay;
    /**
     * Whether Mapbox tiles come from the offline database; only toggleOfflineMapProvider changes
     * it.
     */
    private boolean useOfflineTiles;

    private final BroadcastReceiver mapTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMapTiles();
        }
    };

    private final MapDownloader.DownloadListener downloadListener = new MapDownloader.DownloadListener() {
        @Override
        public void onDownloadProgress(int downloadedTiles, int totalTiles) {
            // The max is set on every call, so the bar follows whatever total the downloader
            // reports; 40 of 160 tiles shows a quarter filled.
            downloadBar.setMax(totalTiles);
            downloadBar.setProgress(downloadedTiles);
        }

        @Override
        public void onDownloadCompleted() {
            // Hides the bar and tells the host the download is done. The context check keeps a
            // completion that arrives after the fragment lost its host from rebuilding the button.
            hideDownloadBar();
            if (contract != null)
                contract.onMapDownloadCompleted();
            if (getContext() != null)
                resetDownloadMapButton(NetworkUtils.isNetworkAvailable(getContext()));
        }
    };

    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            onUserLocationUpdate(result);
        }
    };

    /**
     * Throws unless the activity implements Contract, so later uses of contract only need the null
     * check for the time after onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Contract))
            throw new IllegalStateException("Parent activity must implement " + Contract.class.getName());

        contract = (Contract) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so download callbacks that arrive after detaching do not reach the old activity.
        contract = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (TouchMapView) view.findViewById(R.id.map_view);
        // The map view gets onCreate before any getMapAsync, and each later fragment lifecycle
        // call is forwarded to it in turn.
        mapView.onCreate(savedInstanceState);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                readyMap = googleMap;
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        onMapCameraChange(cameraPosition);
                    }
                });
                // Runs after the camera listener is set, so the restored position also passes
                // through onMapCameraChange.
                loadCameraPosition();
            }
        });
        // Only created here; location updates are requested in onStart and removed in onStop.
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());

        downloadButton = view.findViewById(R.id.download_map_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMapDownload();
            }
        });
        downloadBar = (ProgressBar) view.findViewById(R.id.download_map_bar);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
        // Registered only while started, matching the unregister in onStop; updateMapTiles right
        // after applies any map-type change made while the fragment was stopped.
        getBroadcastManager().registerReceiver(mapTypeReceiver, mapTypeFilter);
        updateMapTiles();
        // The button's visibility is worked out on each start from network availability, and again
        // after each download completes.
        resetDownloadMapButton(NetworkUtils.isNetworkAvailable(getContext()));
        // Updates arrive on the main looper, so onUserLocationUpdate runs on the same thread as
        // the map callbacks.
        locationClient.requestLocationUpdates(LocationRequest.create()
                        .setInterval(USER_LOCATION_INTERVAL)
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // The broadcast and location sources stop first; the camera is then saved into the shared
        // field before the map view stops.
        getBroadcastManager().unregisterReceiver(mapTypeReceiver);
        locationClient.removeLocationUpdates(locationCallback);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Static and shared by every instance, so whichever map stops last decides where
                // the next one opens.
                lastCameraPosition = googleMap.getCameraPosition();
            }
        });
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The map view ends with the fragment's view; a new view goes through onViewCreated and
        // onCreate again.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Picks offline or online tiles from the link state as soon as a drone is attached.
        toggleOfflineMapProvider(isLinkConnected());
    }

    /**
     * Every map access goes through here; before onViewCreated the callback is dropped, not
     * queued.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null)
            mapView.getMapAsync(callback);
    }

    /**
     * Moves the camera to where the last map left it.
     */
    public void loadCameraPosition() {
        // With no saved position, as for the first map to open, the camera stays where the map
        // starts it.
        if (lastCameraPosition == null)
            return;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPosition));
            }
        });
    }

    /**
     * True when the first user fix should bring the camera to the user.
     */
    public boolean shouldGoToUserLoc() {
        // Subclasses return false to keep the camera away from the user's first fix.
        return true;
    }

    /**
     * Moves the camera to the position, keeping the zoom.
     */
    public void goTo(final LatLng position) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Animates, not jumps, and keeps the current zoom.
                animateTo(googleMap, position, googleMap.getCameraPosition().zoom);
            }
        });
    }

    /**
     * Frames the user's last known location, if there is one.
     */
    public void goToUserLocation() {
        // Does nothing until the first user fix has created the marker.
        if (userMarker != null)
            zoomTo(userMarker.getPosition(), getUserZoomLevel());
    }

    /**
     * The area the map shows now, or null before the map is ready.
     */
    public LatLngBounds getBoundingBox() {
        // Read synchronously from readyMap, not through getMapAsync.
        return readyMap == null ? null : readyMap.getProjection().getVisibleRegion().latLngBounds;
    }

    /** The map type chosen in the planning filter (1 normal, 2 satellite, 4 hybrid). */
    protected int getMapType() {
        return AppPreferences.getInstance(getContext()).getMapType();
    }

    private boolean isMapboxProvider() {
        return AppPreferences.getInstance(getContext()).getMapProvider() == MapProviderFragment.MAP_BOX;
    }

    /**
     * Mapbox's map for the map type; its offline database has the same name.
     */
    private String getMapboxMapId() {
        // Types 2 and 4 each pick their own map; any other value, normal included, gets the
        // default id.
        switch (getMapType()) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                return "mapuser.n56ffjoo";
            case GoogleMap.MAP_TYPE_HYBRID:
                return "mapuser.ofjhmj30";
            default:
                return "mapuser.ofji753i";
        }
    }

    /**
     * Applies the map type, and with the Mapbox provider replaces the map's own tiles by a layer
     * of Mapbox's tiles for it, online or offline.
     */
    private void updateMapTiles() {
        // Built before the async callback, so the provider takes the offline flag and map type as
        // they are at the call; null means the base map draws its own tiles.
        final TileOverlayOptions tiles = isMapboxProvider() ? new TileOverlayOptions()
                .tileProvider(new MapboxTileProvider(getContext(), getMapboxMapId(), useOfflineTiles)) : null;
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // With an overlay the base map type is NONE, so only the Mapbox tiles draw;
                // without one the saved map type is applied.
                googleMap.setMapType(tiles == null ? getMapType() : GoogleMap.MAP_TYPE_NONE);
                // The old overlay is removed first, so repeated calls never stack tile layers.
                if (tileOverlay != null)
                    tileOverlay.remove();
                tileOverlay = tiles == null ? null : googleMap.addTileOverlay(tiles);
            }
        });
    }

    private void startMapDownload() {
        // Null before the map is ready, in which case the button click does nothing.
        final LatLngBounds bounds = getBoundingBox();
        if (bounds == null)
            return;

        // The zoom is truncated, so 14.7 becomes 14 and with EXTRA_DOWNLOAD_ZOOM_LEVELS the
        // download covers levels 14 to 16.
        final int zoom = (int) readyMap.getCameraPosition().zoom;
        // The screen only changes when the downloader accepts the request; a refused start leaves
        // the button as it was.
        if (getApplication().getMapDownloader().startDownload(getMapboxMapId(), bounds, zoom,
                zoom + EXTRA_DOWNLOAD_ZOOM_LEVELS, downloadListener)) {
            // The button is hidden and the bar reset to 0 before the first progress callback
            // arrives.
            downloadButton.setVisibility(View.GONE);
            downloadBar.setProgress(0);
            showDownloadBar();
            if (contract != null)
                contract.onMapDownloadStarted();
        }
    }

    protected float getDefaultZoomLevel() {
        return 17f;
    }

    protected float getUserZoomLevel() {
        return 17f;
    }

    /**
     * Called for every camera change once the map is ready; empty here for subclasses to fill.
     */
    protected void onMapCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Called on the main looper by locationCallback; a result without a location is ignored.
     */
    protected void onUserLocationUpdate(LocationResult locationResult) {
        final Location location = locationResult.getLastLocation();
        if (location == null)
            return;

        final LatLng userLoc = new LatLng(location.getLatitude(), location.getLongitude());
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // A null marker marks the first fix; after that the marker is only moved.
                final boolean firstFix = userMarker == null;
                if (firstFix) {
                    userMarker = googleMap.addMarker(new MarkerOptions().position(userLoc).flat(true).anchor(0.5f, 0.5f));
                } else {
                    userMarker.setPosition(userLoc);
                }

                // The user is framed once, and only while no drone is drawn.
                if (firstFix && droneMarker == null && shouldGoToUserLoc())
                    zoomTo(googleMap, userLoc, getUserZoomLevel());
            }
        });
    }

    protected void updateDroneOnMap(Drone drone) {
        updateDroneOnMap(drone, false);
    }

    /**
     * Places the drone marker at the drone's GPS fix, turned to its yaw, and extends the flight
     * path. zoomToDrone frames it at the default zoom; otherwise the camera follows it while
     * goToDrone is set.
     */
    protected void updateDroneOnMap(Drone drone, final boolean zoomToDrone) {
        // With no GPS attribute or an invalid fix nothing is drawn; a missing attitude just leaves
        // the marker's rotation as it was.
        final Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
        if (droneGps == null || !droneGps.isValid())
            return;

        final Attitude attitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ATTITUDE");
        final LatLng droneLoc = GeoTools.LatLongToLatLng(droneGps.getPosition());
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (droneMarker == null) {
                    droneMarker = googleMap.addMarker(new MarkerOptions().position(droneLoc).flat(true).anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_drone_icon)));
                } else {
                    droneMarker.setPosition(droneLoc);
                }
                if (attitude != null)
                    droneMarker.setRotation((float) attitude.getYaw());

                // The path starts with the first drawn fix as its only point, and later gains a
                // point only when the position differs from its last one, so repeated identical
                // fixes add nothing.
                if (flightPath == null) {
                    flightPath = googleMap.addPolyline(new PolylineOptions()
                            .color(getResources().getColor(R.color.white))
                            .width(4)
                            .add(droneLoc));
                } else {
                    final List<LatLng> points = flightPath.getPoints();
                    if (!droneLoc.equals(points.get(points.size() - 1))) {
                        points.add(droneLoc);
                        flightPath.setPoints(points);
                    }
                }

                // zoomToDrone comes first and jumps to the default zoom even when following is
                // off; otherwise following animates at the current zoom.
                if (zoomToDrone)
                    zoomTo(googleMap, droneLoc, getDefaultZoomLevel());
                else if (goToDrone.get())
                    animateTo(googleMap, droneLoc, googleMap.getCameraPosition().zoom);
            }
        });
    }

    /**
     * Waits for the map; the overload below moves a ready map's camera at once.
     */
    protected void zoomTo(final LatLng position, final float zoomLevel) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                zoomTo(googleMap, position, zoomLevel);
            }
        });
    }

    /**
     * Jumps the camera, setting centre and zoom together; animateTo below does the same with
     * animation.
     */
    protected void zoomTo(GoogleMap googleMap, LatLng position, float zoomLevel) {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
    }

    protected void animateTo(GoogleMap googleMap, LatLng position, float zoomLevel) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
    }

    protected void resetMapPadding(GoogleMap googleMap) {
        googleMap.setPadding(0, 0, 0, 0);
    }

    /**
     * The centre of the map view, in its own pixels.
     */
    protected Point getMapCenter() {
        // Integer division: a 1081 by 1921 view gives (540, 960).
        return new Point(mapView.getWidth() / 2, mapView.getHeight() / 2);
    }

    protected void showMap() {
        if (mapView != null)
            mapView.setVisibility(View.VISIBLE);
    }

    protected void hideMap() {
        if (mapView != null)
            mapView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returning false keeps the download button hidden whatever the other conditions are.
     */
    protected boolean showDownloadButton() {
        return true;
    }

    /**
     * While the phone is on the vehicle's link, Mapbox maps draw from their offline database.
     */
    protected void toggleOfflineMapProvider(boolean isLinkConnected) {
        // An unchanged state returns early, so the tiles are not rebuilt for nothing.
        if (useOfflineTiles == isLinkConnected)
            return;

        useOfflineTiles = isLinkConnected;
        updateMapTiles();
    }

    /**
     * The download button shows on Mapbox maps that ask for it, online, with no download and no
     * shot running.
     */
    protected void resetDownloadMapButton(boolean isInternetAvailable) {
        // Example: Mapbox provider, online and no download running, but a shot running
        // (getCurrentShot not -1) still hides the button.
        final boolean show = showDownloadButton() && isMapboxProvider() && isInternetAvailable
                && !hasDownloadProcessStarted() && getCurrentShot() == -1;
        downloadButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected boolean hasDownloadProcessStarted() {
        // Asks the app-wide downloader, so a download started from another map screen also counts.
        return getApplication().getMapDownloader().isDownloading();
    }

    /**
     * The download ends as cancelled: the listener hides the bar and tells the contract.
     */
    protected void cancelMapDownloadProcess() {
        getApplication().getMapDownloader().cancelDownload();
    }

    /**
     * downloadBar is set in onViewCreated; this method and showDownloadBar expect the view to
     * exist.
     */
    protected void hideDownloadBar() {
        downloadBar.setVisibility(View.GONE);
    }

    protected void showDownloadBar() {
        downloadBar.setVisibility(View.VISIBLE);
    }
}
