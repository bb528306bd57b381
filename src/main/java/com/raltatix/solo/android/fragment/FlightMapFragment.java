/*
 * Drives the in-flight satellite map: a local broadcast receiver, registered between onStart and
 * onStop, turns vehicle, link and shot events into drawings of the drone, home, region of interest
 * and shot waypoints. All shot drawings share one polyline (shotLine), one orbit circle and a
 * SparseArray of markers keyed by waypoint index, and resetShotMarkers removes them so the next
 * shot starts empty. Map changes go through getMapAsync callbacks, so they run once the inherited
 * GoogleMap is ready. Panel, alert and shot callbacks toggle the map, its border and the
 * offline-download controls, and touching the map stops auto-centering until the recenter button
 * is pressed.
 */
package com.raltatix.solo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.Home;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.alerts.AlertType;
import com.raltatix.solo.android.fragment.alerts.AlertsListener;
import com.raltatix.solo.android.fragment.shots.ShotControlListener;
import com.raltatix.solo.android.service.ReturnHomeManager;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.service.sololink.shot.FollowShotState;
import com.raltatix.solo.android.service.sololink.shot.OrbitState;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.NetworkUtils;
import com.raltatix.solo.android.util.geo.GeoTools;
import com.raltatix.solo.android.widget.TouchMapView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class FlightMapFragment extends BaseMapFragment implements SlidingUpPanelLayout.PanelSlideListener,
        AlertsListener, ShotControlListener, TouchMapView.MapTouchListener {

    /**
     * Static, so every instance of the fragment registers the same action set; each string here
     * must match a case label in the receiver's switch character for character, or the event
     * arrives but does nothing.
     */
    private static final IntentFilter eventFilter = new IntentFilter();

    static {

        eventFilter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
        eventFilter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.ATTITUDE_UPDATED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.GPS_POSITION");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HOME_UPDATED");

        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_START");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_STOP");

        eventFilter.addAction("com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET");
        eventFilter.addAction("com.raltatix.solo.android.action.CABLE_CAM_ENDED");
        eventFilter.addAction("com.raltatix.solo.android.action.CABLE_CAM_STARTED");

        eventFilter.addAction("com.raltatix.solo.android.action.SELFIE_STARTED");
        eventFilter.addAction("com.raltatix.solo.android.action.SELFIE_ENDED");
        eventFilter.addAction("com.raltatix.solo.android.action.SELFIE_WAYPOINT_SET");
        eventFilter.addAction("com.raltatix.solo.android.action.SELFIE_SETTINGS_UPDATED");

        eventFilter.addAction("com.raltatix.solo.android.action.ORBIT_STARTED");
        eventFilter.addAction("com.raltatix.solo.android.action.ORBIT_ENDED");
        eventFilter.addAction("com.raltatix.solo.android.action_ORBIT_ROI_FIRST_SET");
        eventFilter.addAction("com.raltatix.solo.android.action_ORBIT_ROI_SET");
        eventFilter.addAction("com.raltatix.solo.android.action.SET_ORBIT_ROI_FROM_MAP");

        eventFilter.addAction("com.raltatix.solo.android.action.FOLLOW_STARTED");
        eventFilter.addAction("com.raltatix.solo.android.action.FOLLOW_ENDED");
        eventFilter.addAction("com.raltatix.solo.android.action.FOLLOW_LOOK_AT");
        eventFilter.addAction("com.raltatix.solo.android.actionFREE_LOOK_TOGGLED");

        eventFilter.addAction("com.raltatix.solo.android.action.CABLE_CAM_POINTS_RELOADED");
    }

    /**
     * This broadcast receiver is used to receive vehicle events.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Drops every event, including home and Wi-Fi events, until both a drone and a shot
        // manager are available. Labels placed after default still match by their own strings;
        // only actions with no label fall to handleShotActions, which ignores any action it does
        // not know.
        @Override
        public void onReceive(Context context, Intent intent) {
            final Drone drone = getDrone();
            if (drone == null)
                return;

            final ShotManager shotManager = getShotManager();
            if (shotManager == null)
                return;

            // Read once per event and used only by the FOLLOW_START branch; the other branches
            // look up the shot state again themselves.
            final ShotState currentShot = getCurrentShotState();

            switch (intent.getAction()) {
                case "com.raltatix.services.android.lib.attribute.event.HOME_UPDATED":
                    Home home = drone.getAttribute("com.raltatix.services.android.lib.attribute.HOME");
                    updateHomeLocation(home);
                    break;

                case "com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED":
                case "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED":
                    // The download button is reset from whether the device currently has a
                    // network, checked at the moment the link event arrives.
                    resetDownloadMapButton(isInternetAvailable());
                    break;

                case "com.raltatix.solo.android.actionFREE_LOOK_TOGGLED":
                case "com.raltatix.solo.android.action.FOLLOW_LOOK_AT":
                case "com.raltatix.services.android.lib.attribute.event.GPS_POSITION":
                    // Free-look and look-at changes take the same path as a new GPS fix, so the
                    // drone marker and the ROI line are redrawn from the current positions.
                    onGpsPositionUpdate(drone);
                    break;

                case "com.raltatix.services.android.lib.attribute.event.ATTITUDE_UPDATED":
                    // The second argument is true only while no drone marker exists yet, that is,
                    // for the first attitude event after the marker was cleared.
                    updateDroneOnMap(drone, droneMarker == null);
                    break;

                case "com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED":
                    updateDroneOnMap(drone);
                    // The offline map provider follows the link state read at event time, for both
                    // the connected and the disconnected cases.
                    toggleOfflineMapProvider(isLinkConnected());
                    break;

                case "com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED":
                    toggleOfflineMapProvider(isLinkConnected());
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_STARTED":
                case "com.raltatix.solo.android.action.CABLE_CAM_ENDED":
                case "com.raltatix.solo.android.action.SELFIE_STARTED":
                case "com.raltatix.solo.android.action.SELFIE_SETTINGS_UPDATED":
                case "com.raltatix.solo.android.action.SELFIE_ENDED":
                case "com.raltatix.solo.android.action.ORBIT_ENDED":
                case "com.raltatix.solo.android.action.FOLLOW_STARTED":
                case "com.raltatix.solo.android.action.FOLLOW_ENDED":
                    // Any shot starting, ending or changing settings clears all shot drawings; the
                    // new shot then redraws its own markers as its waypoint events arrive.
                    resetShotMarkers();
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET":
                case "com.raltatix.solo.android.action.SELFIE_WAYPOINT_SET":
                case "com.raltatix.solo.android.action_ORBIT_ROI_FIRST_SET":
                case "com.raltatix.solo.android.action.SET_ORBIT_ROI_FROM_MAP":
                case "com.raltatix.solo.android.action.ORBIT_STARTED":
                case "com.raltatix.solo.android.action_ORBIT_ROI_SET":
                default:
                    handleShotActions(intent.getAction(), intent.getExtras());
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_POINTS_RELOADED":
                    final ShotState shotState = getCurrentShotState();
                    // Reloading only applies to a cable cam shot; for any other shot state the
                    // event is ignored.
                    if (shotState instanceof CableCamState) {
                        CableCamState cableCamState = (CableCamState) shotState;
                        List<LatLongAlt> points = cableCamState.reloadSpline();
                        // The reloaded spline replaces every vertex of the shared shot line.
                        updateMpccSpline(points);
                    }
                    break;

                case "com.raltatix.services.android.lib.attribute.event.FOLLOW_START":
                    // Following starts only when the active shot is a follow shot; stopping is
                    // done for any shot.
                    if (currentShot instanceof FollowShotState)
                        startFollowingUser();
                    break;

                case "com.raltatix.services.android.lib.attribute.event.FOLLOW_STOP":
                    stopFollowingUser();
                    break;
            }
        }
    };

    /**
     * Keyed by waypoint index, so a repeated event for the same index moves its marker instead of
     * adding one; key 0 also holds the ROI marker that updateMarker draws.
     */
    private final SparseArray<Marker> shotWaypointMarkers = new SparseArray<Marker>(3);

    private ImageView recenterButton;

    private View mapViewBorder;
    private ImageView roiCenterMarker;
    private Marker homeMarker;

    /**
     * Lazily created on the first orbit contour and nulled by resetShotMarkers, so its presence
     * means a contour is currently on the map.
     */
    private Circle orbitCircle;
    /**
     * Shared by the ROI line (updateMarker), the selfie path (updateShotMarker) and the cable cam
     * spline (updateMpccSpline); whichever draws first creates it with its own color and width.
     */
    private Polyline shotLine;
    private Polyline progressLine;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flight_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapViewBorder = view.findViewById(R.id.map_view_border);
        // The border starts visible; the panel callbacks later hide it only while the panel is
        // expanded.
        showMapViewBorder();

        roiCenterMarker = (ImageView) view.findViewById(R.id.roi_center_marker);
        recenterButton = (ImageView) view.findViewById(R.id.recenter_button);
        recenterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enables auto-centering on the next update and disables the button until a map
                // touch turns centering off again.
                goToDrone.set(true);
                recenterButton.setEnabled(false);
            }
        });

        // Touches on the map view reach onMapTouched, which undoes the recenter state set here.
        mapView.setMapTouchListener(this);
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
        // The drone is drawn on attach only with a live link and a valid fix; otherwise the first
        // GPS or attitude event draws it.
        if (isLinkConnected() && droneGps.isValid())
            updateDroneOnMap(drone, droneMarker == null);

        // Rebuilds the shot drawings from the shot state as it stands, so a re-attached fragment
        // shows waypoints set while it was away.
        updateShotUi();

        ShotManager shotManager = getShotManager();
        if (shotManager != null) {
            ReturnHomeManager returnHomeManager = shotManager.getReturnHomeManager();
            // Home broadcasting runs only while a drone is attached; onDroneDetached ends it.
            returnHomeManager.startBroadcastingHomeLocation();
        }
    }

    @Override
    protected void onDroneDetached() {
        ShotManager shotManager = getShotManager();
        if (shotManager != null) {
            ReturnHomeManager returnHomeManager = shotManager.getReturnHomeManager();
            // Stopping the home broadcast is done before the base class detach runs.
            returnHomeManager.endBroadcastingLocation();
        }

        super.onDroneDetached();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with unregistration in onStop, so events are handled only while
        // the fragment is started.
        getBroadcastManager().registerReceiver(receiver, eventFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    protected void showMapViewBorder() {
        if (mapViewBorder != null)
            mapViewBorder.setVisibility(View.VISIBLE);
    }

    protected void hideMapViewBorder() {
        if (mapViewBorder != null)
            mapViewBorder.setVisibility(View.GONE);
    }

    /**
     * Removes every shot drawing and nulls the lines and circle, so the next updateMarker,
     * updateShotMarker or updateMpccSpline call creates fresh ones. Safe to call when nothing is
     * drawn: an empty SparseArray skips the loop and each null check skips its removal.
     */
    public void resetShotMarkers() {
        roiCenterMarker.setVisibility(View.GONE);

        final int markersCount = shotWaypointMarkers.size();
        for (int i = 0; i < markersCount; i++) {
            Marker waypointMarker = shotWaypointMarkers.valueAt(i);
            waypointMarker.remove();
        }
        shotWaypointMarkers.clear();

        if (shotLine != null) {
            shotLine.remove();
            shotLine = null;
        }

        if (orbitCircle != null) {
            orbitCircle.remove();
            orbitCircle = null;
        }

        if (progressLine != null) {
            progressLine.remove();
            progressLine = null;
        }
    }

    @Override
    protected int getMapType() {
        return GoogleMap.MAP_TYPE_SATELLITE;
    }

    /**
     * Shows the screen-center ROI pointer for an orbit. When estimateRoi returns a location, the
     * map is first centered on it and the pointer appears in the map callback; with no drone or no
     * estimate it appears at once on the current view. Either way the pointer ends up visible.
     */
    private void placeCenterMarker() {
        boolean shouldMakeVisible = true;

        final Drone drone = getDrone();
        if (drone != null) {
            final LatLongAlt roi = ShotManager.estimateRoi(drone);
            if (roi != null) {
                shouldMakeVisible = false;

                getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Padding is reset before zooming so the ROI lands under the fixed center
                        // pointer, whose screen position updateLocationFromMapCenter later
                        // converts back to coordinates.
                        resetMapPadding(googleMap);
                        zoomTo(googleMap, GeoTools.LatLongToLatLng(roi), getDefaultZoomLevel());
                        roiCenterMarker.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        if (shouldMakeVisible)
            roiCenterMarker.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onUserLocationUpdate(LocationResult locationResult) {
        super.onUserLocationUpdate(locationResult);

        final Location location = locationResult.getLastLocation();
        // A result without a last location is ignored, leaving the follow target and the home
        // location unchanged.
        if (location == null)
            return;

        final ShotManager shotManager = getShotManager();
        if (shotManager == null)
            return;

        final ShotState currentShot = shotManager.getCurrentShotState();
        // During a follow shot the user's own position is the ROI, so the ROI marker and its line
        // to the drone track the phone.
        if (currentShot instanceof FollowShotState) {
            final LatLongAlt followTarget = new LatLongAlt(location.getLatitude(), location.getLongitude(), location.getAltitude());
            updateMarker(followTarget);
        }

        final ReturnHomeManager returnHomeManager = shotManager.getReturnHomeManager();
        // The user's fix replaces the home location only when the preference is RETURN_TO_ME.
        if (returnHomeManager.getReturnLocationPreference() == ReturnHomeManager.RETURN_TO_ME) {
            final LatLongAlt target = new LatLongAlt(location.getLatitude(), location.getLongitude(), location.getAltitude());
            returnHomeManager.setHomeLocation(target);
        }
    }

    /**
     * Overridable hooks run for the follow start and stop events; both do nothing here.
     */
    protected void startFollowingUser() {}

    protected void stopFollowingUser() {}

    @Override
    public void onShotStarted(int shotType) {
        switch (shotType) {
            // A shot type of -1 only refreshes the download button; any other type also cancels a
            // map download that is in progress.
            case -1:
                resetDownloadMapButton(isInternetAvailable());
                break;

            default:
                resetDownloadMapButton(isInternetAvailable());
                if (hasDownloadProcessStarted()) {
                    cancelMapDownloadProcess();
                }
                break;
        }
    }

    @Override
    public void onShotSetupCompleted(int shotType) {}

    protected void onGpsPositionUpdate(Drone drone) {
        final ShotState currentShot = getCurrentShotState();

        // The drone is redrawn on every fix before the ROI line is, so the line in updateMarker
        // starts at the current drone position.
        updateDroneOnMap(drone);
        if (currentShot instanceof OrbitState) {
            if (currentShot.isActive()) {
                // For an active orbit the ROI is waypoint 0 of the shot state, so the line and
                // contour are recomputed as the drone moves around it.
                updateMarker(currentShot.getWaypoints()[0]);
            }

        } else if (currentShot instanceof FollowShotState) {
            // A follow shot reuses the user marker's position as the ROI; without a user marker
            // nothing is redrawn.
            if (currentShot.isActive() && userMarker != null) {
                LatLong roiPos = GeoTools.LatLngToLatLong(userMarker.getPosition());
                updateMarker(roiPos);
            }
        }
    }

    private void updateHomeLocation(final Home home) {
        // A null or invalid home leaves any existing home marker where it was.
        if (home == null || !home.isValid())
            return;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                final LatLng homeLocation = GeoTools.LatLongToLatLng(home.getCoordinate());

                // The home marker is created once and afterwards only moved, so repeated home
                // updates never stack markers.
                if (homeMarker == null) {
                    final MarkerOptions options = new MarkerOptions()
                            .position(homeLocation)
                            .draggable(false)
                            .flat(true)
                            .visible(true)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_home_icon));

                    homeMarker = googleMap.addMarker(options);
                } else {
                    homeMarker.setPosition(homeLocation);
                }

            }
        });
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // Any drag of the panel makes the map visible, whatever state the panel ends in.
        showMap();
    }

    @Override
    public void onPanelCollapsed(View panel) {
        showMapViewBorder();
        // Collapsed and hidden panels hide the map and show the border; anchored shows both; only
        // expanded hides the border.
        hideMap();
    }

    @Override
    public void onPanelExpanded(View panel) {
        hideMapViewBorder();
        showMap();

        //Update the map location
        ShotState shotState = getCurrentShotState();
        if (shotState instanceof OrbitState) {
            // A visible center pointer means the orbit ROI is still being picked from the map
            // center, so the view is left alone; once the ROI is set the map zooms to waypoint 0.
            if (roiCenterMarker.getVisibility() != View.VISIBLE) {
                final LatLongAlt orbitRoi = shotState.getWaypoints()[0];
                zoomTo(GeoTools.LatLongToLatLng(orbitRoi), getDefaultZoomLevel());
            }

        } else {
            // Outside an orbit the map centers on the drone, falls back to the user, and stays put
            // when neither marker exists.
            if (droneMarker != null) {
                zoomTo(droneMarker.getPosition(), getDefaultZoomLevel());

            } else if (userMarker != null) {
                zoomTo(userMarker.getPosition(), getDefaultZoomLevel());
            }
        }
    }

    @Override
    public void onPanelAnchored(View panel) {
        showMapViewBorder();
        showMap();
    }

    @Override
    public void onPanelHidden(View panel) {
        showMapViewBorder();
        hideMap();
    }

    @Override
    public void onShotEnded(int shotType) {
        // Update the download map button state.
        resetDownloadMapButton(isInternetAvailable());
    }

    @Override
    public void onAlertShown(AlertType type) {
        resetDownloadMapButton(isInternetAvailable());
        // The download bar gives way to an alert while it is shown and returns in onAlertHidden,
        // but only when a download has started.
        if (hasDownloadProcessStarted()) {
            hideDownloadBar();
        }
    }

    @Override
    public void onAlertHidden(AlertType type) {
        resetDownloadMapButton(isInternetAvailable());
        if (hasDownloadProcessStarted()) {
            showDownloadBar();
        }
    }

    private boolean isInternetAvailable() {
        Context context = getContext();
        // False when the fragment has no context, so the download button is reset as offline while
        // detached.
        return context != null && NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Draws the ROI marker at key 0 and a white two-point line from ROI to drone. It needs a
     * non-null ROI, an attached drone, a live link and a valid GPS fix; if any is missing nothing
     * changes, not even the center pointer.
     */
    protected void updateMarker(final LatLong roiLoc) {
        if (roiLoc == null)
            return;

        final Drone drone = getDrone();
        if ((drone == null) || !isLinkConnected())
            return;

        final Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
        if (droneGps == null || !droneGps.isValid())
            return;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The drone position is read inside the callback from the Gps object fetched
                // before it, not from a fresh attribute read.
                final LatLng droneLoc = GeoTools.LatLongToLatLng(droneGps.getPosition());
                final LatLng roiPos = GeoTools.LatLongToLatLng(roiLoc);

                //Hide the marker in the dead center of the map
                roiCenterMarker.setVisibility(View.GONE);

                // The ROI marker shares key 0 with waypoint markers, so it reuses whatever marker
                // already sits at that key and only moves it.
                Marker roiMarker = shotWaypointMarkers.get(0);
                if (roiMarker == null) {
                    final MarkerOptions options = new MarkerOptions()
                            .position(roiPos)
                            .draggable(false)
                            .flat(true)
                            .visible(true)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.orbit_map_target));

                    shotWaypointMarkers.put(0, googleMap.addMarker(options));
                } else {
                    roiMarker.setPosition(roiPos);
                }

                if (shotLine == null) {
                    final PolylineOptions options = new PolylineOptions()
                            .color(getResources().getColor(R.color.white))
                            .add(roiPos)
                            .add(droneLoc)
                            .width(10)
                            .geodesic(true)
                            .zIndex(1f);

                    shotLine = googleMap.addPolyline(options);
                } else {
                    // Replaces the whole vertex list with exactly ROI then drone, whatever the
                    // shared line held before.
                    List<LatLng> polyPoints = new ArrayList<>(2);
                    polyPoints.add(roiPos);
                    polyPoints.add(droneLoc);
                    shotLine.setPoints(polyPoints);
                }

                final ShotState shotState = getCurrentShotState();
                if (shotState instanceof OrbitState) {
                    addContourForOrbit(googleMap, roiLoc, droneGps.getPosition());

                    // The camera follows the ROI only while auto-centering is on; a map touch
                    // turns it off until the recenter button is pressed.
                    if(goToDrone.get()) {
                        animateTo(googleMap, GeoTools.LatLongToLatLng(roiLoc), getDefaultZoomLevel());
                    }

                }
                else if(shotState instanceof FollowShotState){
                    FollowShotState followShotState = (FollowShotState) shotState;
                    // Follow preference 0 gets the same contour as an orbit; any other preference
                    // removes a contour left from an earlier draw.
                    if(followShotState.getFollowPreference() == 0){
                        addContourForOrbit(googleMap, roiLoc, droneGps.getPosition());
                    }
                    else{
                        if (orbitCircle != null) {
                            orbitCircle.remove();
                            orbitCircle = null;
                        }
                    }
                }
            }
        });

    }

    /**
     * Draws a white circle centered on the ROI whose radius is the 2-D distance from ROI to drone,
     * so the drone sits on the circle. The circle is created once and then re-centered and resized
     * on each call.
     */
    private void addContourForOrbit(GoogleMap googleMap, LatLong roiLoc, LatLong dronePosition){
        LatLng roiPos = GeoTools.LatLongToLatLng(roiLoc);
        double radius = MathUtils.getDistance2D(roiLoc, dronePosition);

        // Update the orbit circle.
        if (orbitCircle == null) {
            CircleOptions options = new CircleOptions()
                    .zIndex(1f)
                    .center(roiPos)
                    .visible(true)
                    .strokeWidth(10)
                    .strokeColor(getResources().getColor(R.color.white))
                    .radius(radius);

            orbitCircle = googleMap.addCircle(options);
        } else {
            orbitCircle.setCenter(roiPos);
            orbitCircle.setRadius(radius);
        }
    }

    /**
     * Converts the screen point returned by getMapCenter back to coordinates with the map's
     * projection and records it on the orbit shot, which is how an ROI picked under the center
     * pointer becomes a real location.
     */
    private void updateLocationFromMapCenter(final OrbitState orbitShot) {
        if (orbitShot == null)
            return;

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                final Projection projection = googleMap.getProjection();
                LatLng mapCenter = projection.fromScreenLocation(FlightMapFragment.this.getMapCenter());
                orbitShot.recordLocation(GeoTools.LatLngToLatLong(mapCenter));
            }
        });
    }

    /**
     * Builds the cable cam spline: every point is converted in order and replaces the shared
     * line's vertices, creating a green line first if none exists. An empty list leaves a line
     * with no vertices.
     */
    private void updateMpccSpline(final List<LatLongAlt> points){
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                List<LatLng> latLngPts = new ArrayList<>();

                for (LatLongAlt point : points) {
                    final LatLng waypointLoc = GeoTools.LatLongToLatLng(point);
                    latLngPts.add(waypointLoc);
                }

                if (shotLine == null) {
                    final PolylineOptions options = new PolylineOptions()
                            .color(getResources().getColor(R.color.light_green))
                            .width(6)
                            .geodesic(true)
                            .zIndex(1f);

                    shotLine = googleMap.addPolyline(options);
                }

                shotLine.setPoints(latLngPts);
            }
        });
    }

    /**
     * Moves or creates the marker for this index, then adds or moves the matching vertex of the
     * shared line. For example, with a line of two vertices, index 1 moves the second vertex and
     * index 2 appends a third; index 5 would also append, at position 2. A null waypoint changes
     * nothing.
     */
    private void updateShotMarker(final int index, final LatLongAlt waypoint) {
        if (waypoint == null)
            return;

        // Marker and line are drawn in two separate callbacks queued in this order.
        updateShotMarkerOnly(index, waypoint);

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                final LatLng waypointLoc = GeoTools.LatLongToLatLng(waypoint);

                if (shotLine == null) {
                    final PolylineOptions options = new PolylineOptions()
                            .color(getResources().getColor(R.color.light_green))
                            .add(waypointLoc)
                            .width(6)
                            .geodesic(true)
                            .zIndex(1f);

                    shotLine = googleMap.addPolyline(options);
                } else {
                    // The whole vertex list is written back: a new index appends a vertex, and a
                    // repeated event for an index already drawn moves that vertex.
                    List<LatLng> polyPoints = shotLine.getPoints();
                    if (index < polyPoints.size()) {
                        polyPoints.set(index, waypointLoc);
                    } else {
                        polyPoints.add(waypointLoc);
                    }
                    shotLine.setPoints(polyPoints);
                }
            }
        });
    }

    /**
     * Creates the cable-end marker for an index on first use and only moves it afterwards; unlike
     * updateShotMarker it leaves the line alone.
     */
    private void updateShotMarkerOnly(final int index, final LatLongAlt waypoint) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                final LatLng waypointLoc = GeoTools.LatLongToLatLng(waypoint);
                Marker waypointMarker = shotWaypointMarkers.get(index);
                if (waypointMarker == null) {
                    final MarkerOptions options = new MarkerOptions()
                            .position(waypointLoc)
                            .draggable(false)
                            .flat(true)
                            .visible(true)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cable_end_point));

                    waypointMarker = googleMap.addMarker(options);
                    shotWaypointMarkers.put(index, waypointMarker);
                } else {
                    waypointMarker.setPosition(waypointLoc);
                }
            }
        });
    }

    /**
     * Turns shot events into map updates; updateShotUi also calls it with bundles it builds
     * itself, so both paths read the same extra keys. Actions without a case fall through the
     * switch and do nothing.
     */
    private void handleShotActions(String action, Bundle bundle) {
        final ShotState currentShot = getCurrentShotState();

        int waypointIndex;
        LatLongAlt waypointLoc;

        switch (action) {
            case "com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET":
                // A missing index extra gives -1, and the event is then ignored.
                waypointIndex = bundle.getInt("extra_cable_cam_waypoint_index", -1);
                if (waypointIndex > -1) {
                    waypointLoc = bundle.getParcelable("extra_cable_cam_waypoint_location");
                    updateShotMarkerOnly(waypointIndex, waypointLoc);

                    final ShotState shotState = getCurrentShotState();
                    // The spline is reloaded only when the cable cam shot's waypoint array has
                    // more than one slot, so a single-slot array shows just its marker.
                    if (shotState instanceof CableCamState && shotState.getWaypoints() != null) {
                        if(shotState.getWaypoints().length > 1){
                            CableCamState cableCamState = (CableCamState) shotState;

                            List<LatLongAlt> points = cableCamState.reloadSpline();
                            updateMpccSpline(points);
                        }
                    }
                }
                break;

            case "com.raltatix.solo.android.action.SELFIE_WAYPOINT_SET":
                waypointIndex = bundle.getInt("extra_selfie_waypoint_index", -1);
                if (waypointIndex > -1) {
                    waypointLoc = bundle.getParcelable("extra_selfie_waypoint_location");
                    updateShotMarker(waypointIndex, waypointLoc);
                }
                break;

            case "com.raltatix.solo.android.action_ORBIT_ROI_FIRST_SET":
            case "com.raltatix.solo.android.action.SET_ORBIT_ROI_FROM_MAP":
                // Reading the map center is only meaningful once the orbit has started; otherwise
                // the event is ignored.
                if (currentShot instanceof OrbitState && currentShot.isStarted()) {
                    updateLocationFromMapCenter((OrbitState) currentShot);
                }
                break;

            case "com.raltatix.solo.android.action_ORBIT_ROI_SET":
                final LatLongAlt roiLoc = bundle.getParcelable("extra_orbit_roi_location");
                // A missing ROI extra gives null, which updateMarker ignores.
                updateMarker(roiLoc);
                break;

            case "com.raltatix.solo.android.action.ORBIT_STARTED":
                // Old drawings are cleared before the center pointer is shown, so the new orbit
                // starts with no ROI marker or contour.
                resetShotMarkers();
                placeCenterMarker();
                break;
        }

    }

    /**
     * Redraws shot state by replaying the same actions the receiver handles, one per stored
     * waypoint. With no shot state, or a shot value without a case, every shot drawing is cleared.
     */
    private void updateShotUi(){
        final int shot = getCurrentShot();

        final ShotState shotState = getCurrentShotState();
        if (shotState == null){
            resetShotMarkers();
            return;
        }

        final LatLongAlt[] points = shotState.getWaypoints();

        switch (shot){
            case 6:
                //show mcc waypoints
                boolean noWaypointSet = true;
                // Replays a cable cam waypoint event for each non-null slot, in index order; if
                // every slot is null the drawings are cleared instead.
                for(int i = 0; i < points.length; i++){
                    if(points[i] != null){
                        noWaypointSet = false;

                        Bundle result = new Bundle();
                        result.putInt("extra_cable_cam_waypoint_index", i);
                        result.putParcelable("extra_cable_cam_waypoint_location", points[i]);

                        handleShotActions("com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET", result);
                    }
                }

                if(noWaypointSet){
                    resetShotMarkers();
                }
                break;

            case 1:
                //show orbit roi
                if(points[0] != null){
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("extra_orbit_roi_location", points[0]);

                    handleShotActions("com.raltatix.solo.android.action_ORBIT_ROI_SET", bundle);
                } else{
                    handleShotActions("com.raltatix.solo.android.action.ORBIT_STARTED", null);
                }
                break;

            case 0:
                // Stored selfie waypoints are replayed only while the shot is active; an inactive
                // shot has its drawings cleared.
                if(shotState.isActive()) {
                    for (int i = 0; i < points.length; i++) {
                        if (points[i] != null) {
                            Bundle result = new Bundle();
                            result.putInt("extra_selfie_waypoint_index", i);
                            result.putParcelable("extra_selfie_waypoint_location", points[i]);
                            handleShotActions("com.raltatix.solo.android.action.SELFIE_WAYPOINT_SET", result);
                        }
                    }
                    break;
                } else{
                    resetShotMarkers();
                }
                break;
            default:
                resetShotMarkers();
                break;
        }
    }

    @Override
    public void onMapTouched(MotionEvent ev) {
        switch (ev.getAction()) {
            // Only the first finger-down of a gesture matters: it stops auto-centering and enables
            // the recenter button, whose click undoes both.
            case MotionEvent.ACTION_DOWN:
                goToDrone.set(false);
                recenterButton.setEnabled(true);
                break;
        }
    }
}
