/*
 * Holds the client side of a multi-point cable cam shot: the recorded points, the mode and play
 * state, the copter's position along the cable, its time range and the path settings. The calls
 * run in order. start enters recording. recordLocation sends each point and stores it through
 * onPointRecorded. enterPlayMode numbers the points by their place along the cable and asks the
 * copter to play and attach. onSplineAttached, onDurationsReceived and onPlaybackStatus then take
 * in the copter's replies. Every change goes out as a local broadcast. reloadSpline builds a
 * Catmull-Rom path through the points for drawing, and reset clears the shot.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.GimbalApi;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineAttach;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineDurations;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePathSettings;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePlayback;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePlaybackStatus;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineSeek;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.solo.android.fragment.shots.settings.CableCamSettings;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.catmullRomSpline.CatmullRom;
import com.raltatix.solo.android.util.catmullRomSpline.Vector3;
import com.raltatix.solo.android.util.mpcc.MPCCBrowserDataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

/**
 * Multi-point cable cam. While recording (state 1) each recorded point is sent to the copter. Play
 * mode (states 2, 3, 4) sends the copter to the cable's start, then moves it along the cable.
 * Play state: 0 heading to the start, 1 ready, 2 cable set.
 */
public class CableCamState extends ShotState<SoloSplinePathSettings> {

    public static final String ACTION_CABLE_CAM_STARTED = "com.raltatix.solo.android.action.CABLE_CAM_STARTED";
    public static final String ACTION_CABLE_CAM_ENDED = "com.raltatix.solo.android.action.CABLE_CAM_ENDED";
    public static final String ACTION_CABLE_CAM_WAYPOINT_SET = "com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET";
    public static final String EXTRA_CABLE_CAM_WAYPOINT_INDEX = "extra_cable_cam_waypoint_index";
    public static final String EXTRA_CABLE_CAM_WAYPOINT_LOCATION = "extra_cable_cam_waypoint_location";
    public static final String ACTION_CABLE_CAM_STATUS = "com.raltatix.solo.android.action.CABLE_CAM_STATUS";
    public static final String EXTRA_CABLE_CAM_STATUS = "extra_cable_cam_status";
    public static final String EXTRA_CABLE_CAM_UPOS = "extra_cable_cam_uPos";
    public static final String ACTION_CABLE_READY_TO_START = "com.raltatix.solo.android.action.CABLE_READY_TO_START";
    public static final String ACTION_ATTACHING_SPLINE = "com.raltatix.solo.android.action.ATTACHING_SPLINE";
    public static final String ACTION_CABLE_CAM_PLAY = "com.raltatix.solo.android.action.CABLE_CAM_PLAY";
    public static final String ACTION_CABLE_CAM_SETTINGS_UPDATED = "com.raltatix.solo.android.action.CABLE_CAM_SETTINGS_UPDATED";
    public static final String ACTION_CABLE_CAM_POINTS_RELOADED = "com.raltatix.solo.android.action.CABLE_CAM_POINTS_RELOADED";
    public static final String ACTION_CABLE_CAM_SPLINE_DURATIONS_RECEIVED = "com.raltatix.solo.android.action.CABLE_CAM_SPLINE_DURATIONS_RECEIVED";
    public static final String EXTRA_INITIAL_TIME = "extra_inital_time";

    /**
     * Points drawn per span between two recorded points.
     */
    private static final int SPLINE_STEPS_PER_SPAN = 20;

    /**
     * Camera control sent to the copter: 0 the camera follows the cable, 1 free look.
     */
    private static final int CAMERA_CONTROL_CABLE = 0;
    private static final int CAMERA_CONTROL_FREE_LOOK = 1;

    /**
     * Used only to reach the shot browser store in enterPlayMode.
     */
    private final Context context;
    private final LocalBroadcastManager lbm;
    private final SoloMessageApi soloMessageApi;
    private final Drone drone;

    /**
     * Recorded points. Appending only ever adds at the end, and enterPlayMode renumbers each index
     * to its position in the list.
     */
    private final List<SoloSplinePoint> points = new ArrayList<>();
    /**
     * Mode: 0 after reset, 1 after start, 2 after enterPlayMode or a pause, 3 forward, 4 backward.
     */
    private int currentState;
    private int playState;
    /**
     * The last known place along the cable, from 0 at the start to 1 at the end. It is sent with
     * every seek, so a change of direction resumes from here.
     */
    private float uPos;
    private float minTime;
    private float maxTime;
    /**
     * Starts at 0. onDurationsReceived keeps it within minTime..maxTime, and every path settings
     * message sends it.
     */
    private float desiredTime;
    private boolean freeLookEnabled;

    /**
     * The options start empty. The first call to updateCamera or updateDesiredTime, or options
     * arriving through onOptionsUpdated, fills them.
     */
    public CableCamState(Context context, AppPreferences appPrefs, LocalBroadcastManager lbm,
                         SoloMessageApi soloMessageApi, Drone drone) {
        super(appPrefs);
        this.context = context;
        this.lbm = lbm;
        this.soloMessageApi = soloMessageApi;
        this.drone = drone;
    }

    /**
     * Static nested waypoint with its position along the cable, from 0 at the start to 1 at the end.
     */
    public static class SeekWp extends LatLongAlt {
        private final float uPos;

        public SeekWp(double latitude, double longitude, double altitude, float uPos) {
            super(latitude, longitude, altitude);
            this.uPos = uPos;
        }

        public float getUPos() {
            return uPos;
        }
    }

    /**
     * Records the copter's current position as the next point. The end point also enters play
     * mode and saves the shot.
     */
    public void recordLocation(boolean isEnd) {
        // Without a valid fix nothing is recorded, and an end press does not enter play mode
        // either.
        final Gps gps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
        if (gps == null || !gps.isValid()) {
            Timber.w("No valid GPS position to record.");
            return;
        }

        final Altitude altitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ALTITUDE");
        final Attitude attitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ATTITUDE");
        // The gimbal orientation may be null. The point's pitch then falls back to 0.
        final GimbalApi.GimbalOrientation orientation = GimbalApi.getApi(drone).getGimbalOrientation();

        final LatLongAlt coordinate = new LatLongAlt(gps.getPosition(), altitude.getAltitude());
        // The new point's index is the current count, so the first point gets 0. Its place along
        // the cable stays 0 until enterPlayMode sets it.
        recordLocation(new SoloSplinePoint(0, 0, points.size(), coordinate,
                orientation == null ? 0f : orientation.getPitch(), (float) attitude.getYaw(), 0f, 0));

        if (isEnd)
            enterPlayMode(true);
    }

    /**
     * Sends a point to the copter and keeps it at its index.
     */
    public void recordLocation(SoloSplinePoint point) {
        // The point is stored right after it is sent, without waiting for the copter's copy.
        // onPointRecorded then drops that copy.
        soloMessageApi.sendMessage(point, null);
        onPointRecorded(point);
    }

    /**
     * A point the copter recorded. One already held at its index (the copter's answer to a point
     * sent from here) is kept as it is.
     */
    public void onPointRecorded(SoloSplinePoint point) {
        final int index = point.getIndex();
        // A point whose index is already held, or lower, is dropped. When the copter echoes a
        // point sent from here, nothing is added and no broadcast goes out.
        if (index < points.size())
            return;

        points.add(point);

        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_WAYPOINT_SET)
                .putExtra(EXTRA_CABLE_CAM_WAYPOINT_INDEX, index)
                .putExtra(EXTRA_CABLE_CAM_WAYPOINT_LOCATION, point.getCoordinate()));
    }

    /**
     * Ends recording: each point gets its place along the cable, the copter is told to play the
     * cable and to fly to its start. A recorded shot is saved for the shot browser.
     */
    public void enterPlayMode(boolean saveShot) {
        final int count = points.size();
        // With fewer than two points there is no cable, so nothing changes, even on an end press,
        // and the shot stays in recording.
        if (count < 2) {
            Timber.w("A cable needs at least two points.");
            return;
        }

        for (int i = 0; i < count; i++) {
            final SoloSplinePoint p = points.get(i);
            // Points are spaced evenly by index, not by distance: with 5 points the positions are
            // 0, 0.25, 0.5, 0.75 and 1. The guard above keeps count - 1 at 1 or more.
            points.set(i, new SoloSplinePoint(p.getVersion(), p.getAbsAltReference(), i, p.getCoordinate(),
                    p.getPitch(), p.getYaw(), (float) i / (count - 1), p.getStatus()));
        }

        if (saveShot) {
            // A new list is saved, so the clear in reset does not empty the list held by the saved
            // shot.
            MPCCBrowserDataUtils.getInstance(context).addMultiPointCableCamShot(new ArrayList<>(points),
                    System.currentTimeMillis(), null, null, false, null);
        }

        // Play mode starts paused. The playback message and both broadcasts go out before the
        // attach request.
        currentState = 2;
        playState = 2;
        soloMessageApi.sendMessage(new SoloSplinePlayback(), null);
        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_PLAY));
        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_POINTS_RELOADED));

        // As the attach request is sent, the play state drops from 2 to 0, and onSplineAttached
        // later raises it to 1.
        playState = 0;
        soloMessageApi.sendMessage(new SoloSplineAttach(0), null);
        lbm.sendBroadcast(new Intent(ACTION_ATTACHING_SPLINE));
    }

    /**
     * The copter reached the cable.
     */
    public void onSplineAttached(SoloSplineAttach attach) {
        playState = 1;
        // uPos starts at the attached keypoint's place on the cable. An index past the end is
        // clamped to the last point, so with 3 points an index of 5 gives uPos 1.
        uPos = points.isEmpty() ? 0f : points.get(Math.min(attach.getKeypointIndex(), points.size() - 1)).getUPosition();
        lbm.sendBroadcast(new Intent(ACTION_CABLE_READY_TO_START));
    }

    /**
     * The copter's time range for the cable. The desired time is kept within it.
     */
    public void onDurationsReceived(SoloSplineDurations durations) {
        minTime = durations.getMinTime();
        maxTime = durations.getMaxTime();
        // A desired time outside the new range falls back to the minimum. For example, a range of
        // 10..60 with the initial desired time of 0 gives 10.
        if (desiredTime < minTime || desiredTime > maxTime)
            desiredTime = minTime;

        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_SPLINE_DURATIONS_RECEIVED)
                .putExtra(EXTRA_INITIAL_TIME, desiredTime));
    }

    /**
     * Cruise state: 1 forward, -1 backward, 0 paused.
     */
    public void onPlaybackStatus(SoloSplinePlaybackStatus status) {
        uPos = status.getUPosition();
        final int cruiseState = status.getCruiseState();
        // Only the sign counts: a cruise state of 2 also gives mode 3, and -5 gives mode 4.
        currentState = cruiseState > 0 ? 3 : cruiseState < 0 ? 4 : 2;

        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_STATUS)
                .putExtra(EXTRA_CABLE_CAM_STATUS, currentState)
                .putExtra(EXTRA_CABLE_CAM_UPOS, uPos));
    }

    public int getPlayState() {
        return playState;
    }

    public float getMaxTime() {
        return maxTime;
    }

    public float getMinTime() {
        return minTime;
    }

    public float getDesiredTime() {
        return desiredTime;
    }

    /**
     * Without time lapse, the time range is cut down to this share of the full range.
     */
    public float getLowerMaxCableTimeDuration() {
        // The result is a length, the width of the range times the share, and minTime is not added
        // to it. For example, 10..60 gives 50 times the share.
        return (maxTime - minTime) * CableCamSettings.PERCENT_OF_MAX_TO_CUT;
    }

    public boolean isFreeLookEnabled() {
        return freeLookEnabled;
    }

    public void updateCamera(boolean freeLook) {
        // Sends the current desired time with the new camera mode. freeLookEnabled itself changes
        // only in onOptionsUpdated.
        setOptions(new SoloSplinePathSettings(freeLook ? CAMERA_CONTROL_FREE_LOOK : CAMERA_CONTROL_CABLE, desiredTime));
    }

    public void updateDesiredTime(float desiredTimeS) {
        // Keeps the camera mode last applied and changes only the time.
        setOptions(new SoloSplinePathSettings(freeLookEnabled ? CAMERA_CONTROL_FREE_LOOK : CAMERA_CONTROL_CABLE, desiredTimeS));
    }

    /**
     * The cable's path through the recorded points.
     */
    public List<LatLongAlt> reloadSpline() {
        // Only each waypoint's coordinates shape the path; their uPos values play no part.
        return reloadSpline(Arrays.asList(getWaypoints()));
    }

    /**
     * Catmull-Rom path through the waypoints. The ends get a mirrored extra control point, so the
     * path starts at the first waypoint and ends at the last.
     */
    public static List<LatLongAlt> reloadSpline(List<SeekWp> waypoints) {
        final List<LatLongAlt> splinePoints = new ArrayList<>();
        final int count = waypoints.size();
        // With zero or one waypoint, the waypoints come back as they are and no curve is built.
        if (count < 2) {
            splinePoints.addAll(waypoints);
            return splinePoints;
        }

        final List<Vector3> controlPoints = new ArrayList<>(count + 2);
        for (SeekWp wp : waypoints)
            controlPoints.add(new Vector3(wp.getLatitude(), wp.getLongitude(), wp.getAltitude()));

        // The phantom point before the first is 2·P0 − P1; for example, latitudes 10 and 12 give
        // 8. After that insert, index count holds the last real waypoint and count - 1 the one
        // before it, so the trailing phantom mirrors the same way.
        controlPoints.add(0, controlPoints.get(0).multiply(2).subtract(controlPoints.get(1)));
        controlPoints.add(controlPoints.get(count).multiply(2).subtract(controlPoints.get(count - 1)));

        final CatmullRom spline = new CatmullRom(controlPoints);
        final int spans = spline.getSpanCount();
        for (int seg = 0; seg < spans; seg++) {
            // Each span gives 20 samples from t = 0 up to, but not including, 1, so the last
            // waypoint is added by hand after the loop.
            for (int step = 0; step < SPLINE_STEPS_PER_SPAN; step++) {
                final Vector3 position = spline.getPosition(seg, (float) step / SPLINE_STEPS_PER_SPAN);
                // x, y and z carry latitude, longitude and altitude, in the order the control
                // points were loaded.
                splinePoints.add(new LatLongAlt(position.x, position.y, position.z));
            }
        }

        final SeekWp last = waypoints.get(count - 1);
        splinePoints.add(new LatLongAlt(last.getLatitude(), last.getLongitude(), last.getAltitude()));
        return splinePoints;
    }

    @Override
    public int getState() {
        return currentState;
    }

    /**
     * In play mode: forward 3, backward 4, anything else pauses.
     */
    @Override
    public void setActiveState(int activeState) {
        // Any mode other than 3 or 4, including 1 and 2, sends cruise state 0, which pauses.
        final int cruiseState = activeState == 3 ? 1 : activeState == 4 ? -1 : 0;
        // The seek is sent whether or not isActive() holds, starting from the last known uPos.
        // Only the local mode and the broadcast depend on isActive().
        soloMessageApi.sendMessage(new SoloSplineSeek(uPos, cruiseState), null);

        if (isActive()) {
            currentState = cruiseState > 0 ? 3 : cruiseState < 0 ? 4 : 2;
            lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_STATUS)
                    .putExtra(EXTRA_CABLE_CAM_STATUS, currentState)
                    .putExtra(EXTRA_CABLE_CAM_UPOS, uPos));
        }
    }

    @Override
    public void reset() {
        // Only a shot that left mode 0 broadcasts its end, so resetting an idle shot sends
        // nothing.
        final boolean needToSendBroadcast = currentState != 0;
        currentState = 0;
        playState = 0;
        uPos = 0f;
        points.clear();
        // minTime, maxTime, desiredTime and freeLookEnabled survive a reset. Only the mode, play
        // state, position, points and options are cleared.
        shotOptions = null;

        if (needToSendBroadcast)
            lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_ENDED));
    }

    @Override
    public void start() {
        // start does not clear points, so points recorded before stay unless reset ran first.
        currentState = 1;
        Timber.d("Starting Cable cam");
        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_STARTED));
    }

    @Override
    public void onOptionsUpdated(SoloSplinePathSettings options) {
        shotOptions = options;
        // Any camera control value other than 1 counts as following the cable.
        freeLookEnabled = options.getCameraControl() == CAMERA_CONTROL_FREE_LOOK;
        desiredTime = options.getDesiredTime();
        lbm.sendBroadcast(new Intent(ACTION_CABLE_CAM_SETTINGS_UPDATED));
    }

    @Override
    public void setOptions(SoloSplinePathSettings options) {
        // The local state is updated right after sending, without waiting for any reply.
        soloMessageApi.sendMessage(options, null);
        onOptionsUpdated(options);
    }

    @Override
    public SeekWp[] getWaypoints() {
        final SeekWp[] waypoints = new SeekWp[points.size()];
        for (int i = 0; i < waypoints.length; i++) {
            final SoloSplinePoint p = points.get(i);
            final LatLongAlt c = p.getCoordinate();
            // Points from the recordLocation(boolean) path carry uPos 0 until enterPlayMode has
            // run.
            waypoints[i] = new SeekWp(c.getLatitude(), c.getLongitude(), c.getAltitude(), p.getUPosition());
        }
        return waypoints;
    }

    @Override
    public Version getMinSupportedVersion() {
        return null;
    }
}
