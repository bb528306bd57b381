/*
 * Keeps the app-side state of a selfie shot and drives it by sending messages through
 * SoloMessageApi and announcing each change as a local broadcast. setSelfieWaypoints stores and
 * sends the three waypoints, then pauses the shot. setActiveState turns a state number into a
 * signed cruise speed and passes it to setOptions, which sends the options and feeds them into
 * onOptionsUpdated, where the state is worked out again from the speed's sign. start moves the
 * state to set up (1); reset moves it to idle (0) and clears the options and waypoints.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageLocation;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloShotOptions;
import com.raltatix.solo.android.util.AppPreferences;

import timber.log.Timber;

/**
 * Selfie shot: the copter flies along the cable from the start waypoint (index 0) to the end
 * waypoint (index 1) while looking at the ROI (index 2).
 */
public class SelfieState extends ShotState<SoloShotOptions> {

    public static final String ACTION_SELFIE_STARTED = "com.raltatix.solo.android.action.SELFIE_STARTED";
    public static final String ACTION_SELFIE_STATUS = "com.raltatix.solo.android.action.SELFIE_STATUS";
    public static final String ACTION_SELFIE_ENDED = "com.raltatix.solo.android.action.SELFIE_ENDED";
    public static final String ACTION_SELFIE_SETTINGS_UPDATED = "com.raltatix.solo.android.action.SELFIE_SETTINGS_UPDATED";
    public static final String ACTION_SELFIE_WAYPOINT_SET = "com.raltatix.solo.android.action.SELFIE_WAYPOINT_SET";
    public static final String EXTRA_SELFIE_WAYPOINT_INDEX = "extra_selfie_waypoint_index";
    public static final String EXTRA_SELFIE_WAYPOINT_LOCATION = "extra_selfie_waypoint_location";

    /**
     * Speed along the cable in m/s.
     */
    private static final float SELFIE_CRUISE_SPEED = 2f;

    private final LocalBroadcastManager lbm;
    private final SoloMessageApi soloMessageApi;

    /**
     * Filled in place by setSelfieWaypoints and nulled by reset; the array object itself never
     * changes, so a reference taken from getWaypoints stays current.
     */
    private final LatLongAlt[] waypoints = new LatLongAlt[3];
    private int currentState;

    public SelfieState(AppPreferences appPrefs, LocalBroadcastManager lbm, SoloMessageApi soloMessageApi) {
        super(appPrefs);
        this.lbm = lbm;
        this.soloMessageApi = soloMessageApi;
    }

    /**
     * Sends the start, end and ROI waypoints to the copter, in that order. The selfie then waits
     * paused for the first forward command.
     */
    public void setSelfieWaypoints(LatLongAlt start, LatLongAlt end, LatLongAlt roi) {
        // Listeners hear of the new settings before any waypoint broadcast goes out.
        lbm.sendBroadcast(new Intent(ACTION_SELFIE_SETTINGS_UPDATED));

        final LatLongAlt[] points = {start, end, roi};
        for (int i = 0; i < points.length; i++) {
            waypoints[i] = points[i];
            // Each location is sent with no result listener, so a failed send goes unnoticed here;
            // the broadcast for that index follows the send.
            soloMessageApi.sendMessage(new SoloMessageLocation(points[i]), null);
            lbm.sendBroadcast(new Intent(ACTION_SELFIE_WAYPOINT_SET)
                    .putExtra(EXTRA_SELFIE_WAYPOINT_INDEX, i)
                    .putExtra(EXTRA_SELFIE_WAYPOINT_LOCATION, points[i]));
        }

        // State 2 maps to a cruise speed of 0, which setOptions sends and onOptionsUpdated turns
        // back into the paused state 2.
        setActiveState(2);
    }

    @Override
    public int getState() {
        return currentState;
    }

    @Override
    public void setActiveState(int activeState) {
        // Example: 3 gives +2 m/s and 4 gives -2 m/s; 2, 1, 0 or any other number gives 0, which
        // onOptionsUpdated turns into state 2, so asking for 1 or 0 here also ends in paused.
        float cruiseSpeed = 0f;
        if (activeState == 3)
            cruiseSpeed = SELFIE_CRUISE_SPEED;
        else if (activeState == 4)
            cruiseSpeed = -SELFIE_CRUISE_SPEED;

        setOptions(new SoloShotOptions(cruiseSpeed));
    }

    @Override
    public void reset() {
        // Only a started selfie (state above 0) announces its end, so a second reset in a row
        // broadcasts nothing.
        final boolean needToSendBroadcast = currentState != 0;
        currentState = 0;
        shotOptions = null;
        waypoints[0] = waypoints[1] = waypoints[2] = null;

        if (needToSendBroadcast)
            lbm.sendBroadcast(new Intent(ACTION_SELFIE_ENDED));
    }

    @Override
    public void start() {
        // Only the local state and a broadcast change here; nothing is sent to the copter until
        // waypoints or options are set.
        currentState = 1;
        Timber.d("Starting Selfie");
        lbm.sendBroadcast(new Intent(ACTION_SELFIE_STARTED));
    }

    /**
     * The state follows the cruise speed's sign: forward 3, backward 4, paused 2.
     */
    @Override
    public void onOptionsUpdated(SoloShotOptions options) {
        shotOptions = options;
        final float cruiseSpeed = options.getCruiseSpeed();
        currentState = cruiseSpeed > 0f ? 3 : cruiseSpeed < 0f ? 4 : 2;

        lbm.sendBroadcast(new Intent(ACTION_SELFIE_STATUS));
    }

    @Override
    public void setOptions(SoloShotOptions options) {
        // The local state changes right after sending, without waiting for the copter to echo the
        // options back.
        soloMessageApi.sendMessage(options, null);
        onOptionsUpdated(options);
    }

    @Override
    public LatLongAlt[] getWaypoints() {
        // The live array, not a copy.
        return waypoints;
    }

    @Override
    public Version getMinSupportedVersion() {
        return null;
    }
}
