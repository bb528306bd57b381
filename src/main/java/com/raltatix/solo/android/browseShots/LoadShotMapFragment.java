/*
 * Shows a saved multi-point cable cam shot on a hybrid map and guides the user to fly the drone to
 * the shot's first waypoint so the shot can be reloaded. When the view is created, the shot is
 * looked up in Realm by the "shotIndex" argument and its first waypoint becomes the target.
 * loadMap then draws the target circle, the waypoint markers and the interpolated spline once the
 * map is ready. While the fragment is started, a broadcast receiver handles GPS updates by
 * checking horizontal distance and then altitude against the target, and it shows the load button
 * only when both are in range. Tapping load sets the shot manager's current shot. The later
 * started broadcast feeds the stored waypoints into CableCamState, and a points-reloaded broadcast
 * finishes the host activity.
 */
package com.raltatix.solo.android.browseShots;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.attribute.AttributeEvent;
import com.raltatix.services.android.lib.drone.attribute.AttributeType;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.drone.property.State;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.BrowseShotsActivity;
import com.raltatix.solo.android.fragment.BaseMapFragment;
import com.raltatix.solo.android.fragment.ShotTutorialFragment;
import com.raltatix.solo.android.fragment.dialogs.SupportEditInputDialog;
import com.raltatix.solo.android.fragment.dialogs.YesNoDialog;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.geo.GeoTools;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserQueryUtils;
import com.raltatix.solo.android.util.mpcc.model.MPCCShot;
import com.raltatix.solo.android.util.mpcc.model.MPCCSoloSplinePoint;
import com.raltatix.solo.android.util.unit.UnitManager;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.beyene.sius.unit.length.LengthUnit;

public class LoadShotMapFragment extends BaseMapFragment implements SupportEditInputDialog.Listener {

    /**
     * Each dialog tag names its dialog in the child fragment manager, and onOk and onCancel
     * receive it back.
     */
    private static final String EDIT_TITLE_DIALOG_TAG = "Edit title";
    private static final String CABLE_CAM_ERROR_DIALOG_TAG = "Cable Cam Error";
    private static final String DIALOG_TAG = "Shot tutorial";

    /**
     * These dp sizes are turned into pixels with Utils.dpToPx, so the marker bitmaps keep the same
     * physical size on every screen density.
     */
    private static final int ALTITUDE_MARKER_HEIGHT_IN_DP = 30;
    private static final int ALTITUDE_MARKER_WIDTH_IN_DP = 102;
    private static final int TEXT_PAINT_SIZE_IN_DP = 14;
    private static final int BLUE_MARKER_HEIGHT_IN_DP = 12;
    private static final int BLUE_MARKER_WIDTH_IN_DP = 12;

    //Max distance offset from target location in meters before no longer counted as "on target"
    private static final int RADIUS_RANGE = 5;

    //Max distance offset from target altitude in meters before no longer counted as "on target"
    private static final int ALT_RANGE = 2;

    /**
     * The filter is static, so all instances share it; it is built once in the static block and
     * used each time onStart registers the receiver.
     */
    private static final IntentFilter filter;

    static {
        filter = new IntentFilter();
        filter.addAction(AttributeEvent.GPS_POSITION);
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_STARTED");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_POINTS_RELOADED");
        filter.addAction("com.raltatix.solo.android.action.DELETE_BROWSER");
        filter.addAction("com.raltatix.solo.android.action.FAVORITE_BROWSER");
        filter.addAction("com.raltatix.solo.android.action.SHOT_ERROR");
    }

    /**
     * The receiver is registered in onStart and unregistered in onStop, so these actions are
     * handled only while the fragment is started.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // On each GPS update the drone is redrawn and the load readiness is checked again;
                // with no drone attached the event is ignored.
                case AttributeEvent.GPS_POSITION:
                    Drone drone = getDrone();
                    if (drone != null) {
                        updateDroneOnMap(drone, false);
                        checkIfInRangeDist(drone);
                    }
                    break;
                // A cable cam shot has just started on the drone, so the stored spline points are
                // sent to it.
                case "com.raltatix.solo.android.action.CABLE_CAM_STARTED":
                    sendCableCamPoints();
                    break;
                // Once the drone confirms the points were reloaded, the browse screen is no longer
                // needed and the host activity closes.
                case "com.raltatix.solo.android.action.CABLE_CAM_POINTS_RELOADED":
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
                case "com.raltatix.solo.android.action.DELETE_BROWSER":
                    deleteItem();
                    break;
                case "com.raltatix.solo.android.action.FAVORITE_BROWSER":
                    favoriteItem();
                    break;
                case "com.raltatix.solo.android.action.SHOT_ERROR":
                    showErrorDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set in onAttach and cleared in onDetach; callbacks that can run outside that window check it
     * for null first.
     */
    private BrowseShotsActivity browseShotsActivity;
    private Bitmap altitudeMarkerDot;
    /**
     * The altitude marker icon is drawn into this bitmap, which is created once and overwritten by
     * each getAltitudeMarker call rather than allocated per GPS update.
     */
    private Bitmap scratchBitmap;
    private Paint textPaint;
    private Drawable heightMapLabel;
    private Marker altitudeMarker;
    private Circle targetCircle;
    private TextView instructionText;
    private TextView loadText;
    /**
     * Position and altitude of the shot's first waypoint; both the distance check and the altitude
     * check compare against it.
     */
    private LatLongAlt targetLocation;
    /**
     * Live Realm list of the shot's waypoints, used both to draw the map and to rebuild spline
     * points for the drone.
     */
    private RealmList<MPCCSoloSplinePoint> waypoints;
    private MPCCShot mpccShot;

    /**
     * Shared by loadMap and onDroneAttached, so the bounds keep growing: each camera update frames
     * every waypoint and drone position included so far, whichever map callback runs first.
     */
    private final LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_load_shot_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();
        final Resources res = getResources();

        altitudeMarkerDot = BitmapFactory.decodeResource(res, R.drawable.cable_end_point);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(Utils.dpToPx(context, TEXT_PAINT_SIZE_IN_DP));

        heightMapLabel = res.getDrawable(R.drawable.height_map_label);

        //Set up altitude marker
        final int pxH = (int) Utils.dpToPx(context, ALTITUDE_MARKER_HEIGHT_IN_DP);
        // The scratch bitmap size matches the label drawable that getAltitudeMarker stretches over
        // it.
        final int pxW = (int) Utils.dpToPx(context, ALTITUDE_MARKER_WIDTH_IN_DP);
        scratchBitmap = Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888);

        //Get index from fragment arguments
        long shotIndex = -1;
        // Without arguments the index stays -1; Bundle.getLong returns 0 when the key is missing
        // from a present bundle.
        Bundle args = getArguments();
        if (args != null) {
            shotIndex = args.getLong("shotIndex");
        }

        instructionText = (TextView) view.findViewById(R.id.instruction_text);
        loadText = (TextView) view.findViewById(R.id.load_text);

        //Get Realm instance
        final Realm realm = MPCCBrowserDataUtils.getInstance(context).getRealmInstance();

        //Query realm for shot with the retrieved index
        final RealmQuery<MPCCShot> realmQuery = MPCCBrowserQueryUtils.getMultiPointCableCamByIndex(realm, shotIndex);
        // The first matching shot is taken; its waypoints and fields are read straight from the
        // Realm object.
        mpccShot = realmQuery.findFirst();

        waypoints = mpccShot.getWayPoints();

        // The title shows the shot's location after the cable cam label when one is stored, e.g.
        // "<label> - Beach"; otherwise it shows the label alone.
        if(browseShotsActivity != null){
            String location = mpccShot.getLocation();
            if (TextUtils.isEmpty(location)) {
                browseShotsActivity.updateTitle(R.string.label_cable_cam, false);
            }else{
                browseShotsActivity.updateTitle(getString(R.string.label_cable_cam) + " - " + location, false);
            }
        }

        //Prepare target location
        final MPCCSoloSplinePoint start = waypoints.get(0);
        // The start waypoint is the load target, because the drone must be there before the spline
        // can be reloaded.
        targetLocation = new LatLongAlt(start.getLatitude(), start.getLongitude(), start.getAltitude());

        // The target must be set before loadMap, since the map-ready callback reads targetLocation
        // to place the circle and markers.
        loadMap(waypoints);

        // Initialize ui state
        instructionText.setText(R.string.fly_to_start);
        instructionText.setVisibility(View.VISIBLE);
        loadText.setVisibility(View.GONE);

        // Loading goes ahead only when a drone is attached, the link is connected and the drone is
        // flying; in every other case the shot tutorial is shown instead.
        loadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Drone drone = getDrone();
                if (drone == null) {
                    showTutorial();
                } else {
                    State droneState = drone.getAttribute(AttributeType.STATE);
                    if (isLinkConnected() && droneState.isFlying()) {
                        // Cable cam shot type
                        getShotManager().setCurrentShot(6);
                    } else {
                        showTutorial();
                    }
                }
            }
        });

        // The host's favorite toggle starts from the stored favorite flag.
        browseShotsActivity.setFavorite(mpccShot.getIsFavorite());
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The fragment depends on BrowseShotsActivity for titles, favorites and deletion, so any
        // other host fails fast at attach time.
        if (!(activity instanceof BrowseShotsActivity))
            throw new IllegalStateException("Parent activity must implement " + BrowseShotsActivity.class.getName());

        browseShotsActivity = (BrowseShotsActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets the null checks elsewhere skip calls to a host that has
        // gone.
        this.browseShotsActivity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so a stopped fragment receives no GPS or shot
        // broadcasts.
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    public boolean shouldGoToUserLoc() {
        // The camera is framed by the waypoint bounds, not by the user's location.
        return false;
    }

    /**
     * Left empty so no saved camera position overrides the bounds set by updateCameraBounds.
     */
    @Override
    public void loadCameraPosition() {

    }

    @Override
    protected int getMapType() {
        return GoogleMap.MAP_TYPE_HYBRID;
    }

    /**
     * All drawing waits for getMapAsync, so the altitude marker and target circle fields stay null
     * until the map is ready; checkIfInRangeDist guards for this.
     */
    private void loadMap(final RealmList<MPCCSoloSplinePoint> waypoints) {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                //Compute spline points
                ArrayList<CableCamState.SeekWp> latLngPnts = new ArrayList<>();
                for (MPCCSoloSplinePoint splinePoint : waypoints) {
                    // The stored waypoints are wrapped as SeekWp with a last value of 0f, so
                    // CableCamState.reloadSpline can interpolate them.
                    latLngPnts.add(new CableCamState.SeekWp(
                            splinePoint.getLatitude(),
                            splinePoint.getLongitude(),
                            splinePoint.getAltitude(),
                            0f));
                }

                //Add altitude marker for height change indicator, initially off
                final LatLng targetLatLng = GeoTools.LatLongToLatLng(targetLocation);
                // The altitude marker starts hidden at the target and is shown by
                // calculateAltitudeDiff only when the drone is over the target but at the wrong
                // height; the 0.8 anchor puts the target point toward the right of the icon.
                MarkerOptions altitudeMarkerOptions = new MarkerOptions().position(targetLatLng)
                        .draggable(false).flat(true).visible(false).anchor(0.8f, 0.5f);
                altitudeMarker = googleMap.addMarker(altitudeMarkerOptions);

                //Add circle to show where the drone must be to load cable cam
                targetCircle = googleMap.addCircle(new CircleOptions()
                        .center(targetLatLng)
                        .radius(RADIUS_RANGE)
                        .strokeColor(getResources().getColor(R.color.white_transparent))
                        .strokeWidth(4)
                        .fillColor(getResources().getColor(R.color.very_transparent_blue)));

                //Marker to designate target location in the map
                Context context = getContext();
                // The blue target icon is drawn by rendering a drawable into a 12 by 12 dp bitmap,
                // because a marker icon needs a bitmap rather than a drawable.
                int pxW = (int) Utils.dpToPx(context, BLUE_MARKER_WIDTH_IN_DP);
                int pxH = (int) Utils.dpToPx(context, BLUE_MARKER_HEIGHT_IN_DP);
                Bitmap bitmap = Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);
                Drawable targetShape = getResources().getDrawable(R.drawable.blue_target_circle);
                targetShape.setBounds(0, 0, pxW, pxH);
                targetShape.draw(canvas);

                MarkerOptions targetMarkerOptions = new MarkerOptions().position(targetLatLng)
                        .draggable(false).flat(true).anchor(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                googleMap.addMarker(targetMarkerOptions);

                //Add current target location to map view bounds, where the
                //copter needs to fly to load cable cam, to help the user.
                boundsBuilder.include(targetLatLng);

                //Mark spline points with  cable_end_point drawables
                for (int i = 1; i < latLngPnts.size(); i++) {
                    // The loop starts at index 1 because waypoint 0 is the target and already has
                    // the blue marker; each later waypoint gets an end-point marker and widens the
                    // bounds.
                    final CableCamState.SeekWp point = latLngPnts.get(i);
                    LatLng latLng = GeoTools.LatLongToLatLng(point);
                    MarkerOptions options = new MarkerOptions().position(latLng)
                            .draggable(false).flat(true).visible(true).anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cable_end_point));
                    googleMap.addMarker(options);

                    //Add coordinates to map bounds, so that the map view can show everything
                    boundsBuilder.include(latLng);
                }

                // The camera moves after all waypoints are included, so the whole shot fits on
                // screen.
                updateCameraBounds(googleMap);
                // The spline holds interpolated points between the waypoints, so the drawn line
                // shows the curved path the drone would fly, not straight segments.
                List<LatLongAlt> spline = CableCamState.reloadSpline(latLngPnts);

                //Create a polyline for the cable cam spline existing in the drone, so
                //the user can visually see the change in altitude/position before commencing.
                List<LatLng> latLngPts = new ArrayList<>();
                for (LatLongAlt splineVal : spline) {
                    LatLng waypointLoc = GeoTools.LatLongToLatLng(splineVal);
                    latLngPts.add(waypointLoc);
                }

                // A zIndex of 1 draws the spline above lower map overlays, and geodesic drawing
                // follows the earth's curvature between the dense spline points.
                PolylineOptions options = new PolylineOptions().color(getResources().getColor(R.color.spline_load_color))
                        .width(7)
                        .geodesic(true)
                        .zIndex(1);
                Polyline shotLine = googleMap.addPolyline(options);
                shotLine.setPoints(latLngPts);
            }
        });
    }

    @Override
    public void onDroneAttached(final Drone drone) {
        super.onDroneAttached(drone);

        // The drone's position is added to the shared bounds only when its GPS fix is valid; the
        // camera is refit in either case.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (drone != null) {
                    final Gps gps = drone.getAttribute(AttributeType.GPS);
                    if (gps != null && gps.isValid()) {
                        final LatLng droneCoord = GeoTools.LatLongToLatLng(gps.getPosition());
                        boundsBuilder.include(droneCoord);
                    }
                }
                updateCameraBounds(googleMap);
            }
        });
    }

    /**
     * The readiness check runs in two stages. First, horizontal distance to the target must be
     * within RADIUS_RANGE. Then the altitude must be within ALT_RANGE, and only then is the load
     * text shown.
     */
    private void checkIfInRangeDist(Drone drone) {
        final Gps droneGps = drone.getAttribute(AttributeType.GPS);
        if (droneGps != null && droneGps.isValid()) {
            final LatLong droneLocation = droneGps.getPosition();

            // Only latitude and longitude are compared here. For example, a drone 7 m from the
            // start point fails the 5 m radius even at the right altitude.
            double distance = MathUtils.getDistance2D(droneLocation, targetLocation);

            // If the drone doesn't intersect the target circle and so cannot load, indicate so
            if (distance > RADIUS_RANGE) {
                instructionText.setVisibility(View.VISIBLE);
                loadText.setVisibility(View.GONE);
                instructionText.setText(R.string.fly_to_start);
                if (targetCircle != null) {
                    targetCircle.setFillColor(getResources().getColor(R.color.very_transparent_blue));
                }
                if (altitudeMarker != null) {
                    altitudeMarker.setVisible(false);
                }
            } else {
                // Inside the circle, the fill turns white to show that the horizontal position is
                // accepted before the altitude is checked.
                if (targetCircle != null) {
                    targetCircle.setFillColor(getResources().getColor(R.color.white_very_transparent));
                }

                // The target altitude comes from the first waypoint, and the drone's current
                // altitude comes from its ALTITUDE attribute.
                double targetAlt = targetLocation.getAltitude();
                Altitude altitude = drone.getAttribute(AttributeType.ALTITUDE);
                double currAltitude = altitude.getAltitude();

                // When the altitude is off, calculateAltitudeDiff has already set the instruction
                // text and marker, so only the in-range case is handled here.
                if (calculateAltitudeDiff(targetAlt, currAltitude)) {
                    if(altitudeMarker != null){
                        altitudeMarker.setVisible(false);
                    }

                    instructionText.setVisibility(View.GONE);
                    loadText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Computes the difference between the drone's current altitude, and the
     * cable cam's starting altitude, for the shot. If the difference is
     * over the allowed range, the text and altitude marker onscreen are updated,
     * prompting the user to climb/descend.
     *
     * @return true if the altitude difference is within the allowed range
     */
    private boolean calculateAltitudeDiff(double projectedAltitude, double vehicleAltitude) {
        // A positive difference means the drone is above the start point, so it must descend; a
        // negative difference means it must climb.
        double altitudeDiff = vehicleAltitude - projectedAltitude;
        boolean isCloseEnough;
        if (Math.abs(altitudeDiff) <= ALT_RANGE) {
            isCloseEnough = true;
        } else {
            String direction;
            int fly;
            if (altitudeDiff > 0) {
                direction = getString(R.string.descend);
                fly = R.drawable.fly_down;
            } else {
                direction = getString(R.string.climb_text);
                fly = R.drawable.fly_up;
            }

            LengthUnitProvider lengthUnitProvider = UnitManager.getUnitSystem(getContext()).getLengthUnitProvider();
            // Only the distance beyond the allowed band is reported. For a target of 20 and a
            // vehicle at 25, the difference is 5 and 5 - 2 = 3 is converted to the user's length
            // unit. The value is rounded up, so with metres the text and marker show 3 m.
            LengthUnit altitudeValue = lengthUnitProvider.boxBaseValueToTarget(Math.abs(altitudeDiff) - ALT_RANGE);

            // Rounding up means a small remaining offset, such as 0.3, still reads as 1 and never
            // as 0.
            int altitudeInt = (int) Math.ceil(altitudeValue.getValue());
            String altUnit = altitudeValue.getUnitSymbol();

            instructionText.setVisibility(View.VISIBLE);
            loadText.setVisibility(View.GONE);
            instructionText.setText(getString(R.string.change_alt_text, direction, altitudeInt, altUnit));
            if(altitudeMarker != null) {
                altitudeMarker.setVisible(true);
                altitudeMarker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        getAltitudeMarker(fly, altitudeInt, altUnit)));
            }
            isCloseEnough = false;
        }
        return isCloseEnough;
    }

    /**
     * Records the waypoints archived in the mpccShot object into the
     * CableCamState, so that it will be able to reload the spline points
     * to the drone, then enters play mode.
     */
    private void sendCableCamPoints() {
        // The points are fed in only when the current shot state is a CableCamState; for any other
        // shot state the broadcast does nothing.
        ShotState shotState = getCurrentShotState();
        if (shotState instanceof CableCamState) {
            shotState.setActiveState(2);
            // Each Realm waypoint becomes a SoloSplinePoint with its stored version, altitude
            // reference, index, pitch, yaw, curve position and status, and the points are recorded
            // in list order before play mode begins.
            for (MPCCSoloSplinePoint realmPoint : waypoints) {
                final LatLongAlt coordinate = new LatLongAlt(realmPoint.getLatitude(),
                        realmPoint.getLongitude(), realmPoint.getAltitude());
                SoloSplinePoint soloSplinePoint = new SoloSplinePoint(realmPoint.getVersion(),
                        realmPoint.getAbsAltReference(), realmPoint.getIndex(),
                        coordinate, realmPoint.getPitch(), realmPoint.getYaw(),
                        realmPoint.getUPosition(), realmPoint.getStatus());

                ((CableCamState) shotState).recordLocation(soloSplinePoint);
            }

            ((CableCamState) shotState).enterPlayMode(false);
        }
    }

    /**
     * Creates a Bitmap rendering of the altitude difference/change required
     * to start a cable cam shot, to be included as a custom icon on a Marker.
     * The resulting graphic shows an up/down arrow and the amount, e.g. "30 m".
     *
     * @param arrowIcon Id of arrow graphic
     * @param height    Number of units to descend/climb
     * @param units     Units of altitude
     * @return Bitmap rendering for altitude marker
     */
    private Bitmap getAltitudeMarker(int arrowIcon, int height, String units) {

        final Resources resources = getResources();
        final Context context = getContext();

        // The shared bitmap is cleared first so that the previous label, arrow and number don't
        // show through the new drawing.
        scratchBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(scratchBitmap);

        int bitmapWidth = scratchBitmap.getWidth();
        heightMapLabel.setBounds(0, 0, bitmapWidth, scratchBitmap.getHeight());
        heightMapLabel.draw(canvas);

        int x = bitmapWidth / 2;
        // The text is centred vertically by moving the baseline down by half the sum of ascent and
        // descent. For example, with a height of 30, an ascent of -13 and a descent of 3, y = 15 -
        // (-10 / 2) = 20.
        int y = (int) ((canvas.getHeight() / 2) - ((textPaint.descent() + textPaint.ascent()) / 2f));
        String text = height + " " + units;
        canvas.drawText(text, x, y, textPaint);

        int arrowHeight = (int) Utils.dpToPx(context, 17);
        int width = (int) Utils.dpToPx(context, 12);
        Drawable arrowShape = resources.getDrawable(arrowIcon);
        final int horizontalOffset = (int) Utils.dpToPx(context, 14);
        final int verticalOffset = (int) Utils.dpToPx(context, 7);
        // The arrow sits 14 dp from the left and 7 dp from the top, in a 12 by 17 dp box.
        arrowShape.setBounds(horizontalOffset, verticalOffset, horizontalOffset + width, verticalOffset + arrowHeight);
        arrowShape.draw(canvas);

        // The end-point dot is placed twice the horizontal offset in from the right edge; with a
        // 102 dp width that is 102 - 28 = 74 dp from the left.
        canvas.drawBitmap(altitudeMarkerDot, bitmapWidth - (horizontalOffset * 2), verticalOffset, null);

        return scratchBitmap;
    }

    public void updateFavorite(boolean isSelected){ }

    public void deleteItem() {
        if (browseShotsActivity != null) {
            browseShotsActivity.deleteItems(Collections.singletonList(mpccShot));
        }
    }

    public void favoriteItem(){
        // The new value is the stored flag inverted, so each favorite broadcast toggles the shot
        // in storage and flips the host's toggle to match.
        boolean isFavorite = mpccShot.getIsFavorite();

        final Context context = getContext();
        final MPCCBrowserDataUtils mpccBrowserDataUtils = MPCCBrowserDataUtils.getInstance(context);
        // The shot is identified in storage by its creation value, not by the index used to load
        // it.
        mpccBrowserDataUtils.updateFavorite(mpccShot.getCreated(), !isFavorite, null);

        if (browseShotsActivity != null) {
            browseShotsActivity.updateFavoriteToggle(!isFavorite);
        }
    }

    public void editTitle() {
        // The dialog is filled in with the current location as the title, and the result arrives
        // through onOk with EDIT_TITLE_DIALOG_TAG.
        SupportEditInputDialog editInputDialog = SupportEditInputDialog.newInstance(EDIT_TITLE_DIALOG_TAG,
                getString(R.string.edit_shot_title), null, mpccShot.getLocation(), -1, false);
        Utils.showDialog(editInputDialog, getChildFragmentManager(), EDIT_TITLE_DIALOG_TAG, true);
    }

    /**
     * Shows the dialog warning the user that the cable cam load failed,
     * offering to try again or cancel.
     */
    private void showErrorDialog(){
        // The dialog offers try again and cancel after a SHOT_ERROR broadcast about a failed cable
        // cam load.
        YesNoDialog errorDialog = YesNoDialog.newInstance(getString(R.string.cable_cam_load_failed_title),
                getString(R.string.cable_cam_load_failed_content),
                getString(R.string.try_again), getString(R.string.cancel), new YesNoDialog.Listener() {
                    @Override
                    public void onYes() {

                    }

                    @Override
                    public void onNo() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });
        // The dialog is attached to the child fragment manager under its own tag, so it is tied to
        // this fragment.
        Utils.showDialog(errorDialog, getChildFragmentManager(), CABLE_CAM_ERROR_DIALOG_TAG, true);
    }

    private void showTutorial() {
        ShotTutorialFragment tutorialDialog = new ShotTutorialFragment();
        Utils.showDialog(tutorialDialog, getChildFragmentManager(), DIALOG_TAG, true);
    }

    @Override
    public void onOk(String dialogTag, CharSequence input) {
        // Empty input is ignored, so the stored location and the title stay unchanged.
        if (!TextUtils.isEmpty(input)) {
            final MPCCBrowserDataUtils mpccBrowserDataUtils = MPCCBrowserDataUtils.getInstance(getContext());
            mpccBrowserDataUtils.updateLocation(mpccShot.getCreated(), input.toString(), null);

            // The new title uses the same "label - location" format as onViewCreated, so a renamed
            // shot looks the same when it is opened again.
            browseShotsActivity.updateTitle(getString(R.string.label_cable_cam) + " - " + input, false);
        }
    }

    @Override
    public void onCancel(String dialogTag) {
    }

    private void updateCameraBounds(GoogleMap googleMap) {
        // The 100 dp padding, converted to pixels, keeps the edge markers away from the screen
        // border when the camera fits the bounds.
        float padding = Utils.dpToPx(getContext(), 100);
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), (int) padding);
        googleMap.moveCamera(cu);
    }
}
