/*
 * Client side of the orbit shot: the ROI, the signed cruise speed and the mode derived from that
 * speed. start only sets mode 1 and broadcasts. The first ROI, set through recordLocation or
 * onRoiUpdated, sends a paused speed, and later calls to setActiveState or setCruiseSpeed send the
 * signed speed. onOptionsUpdated applies each options message here, sets the mode from the sign of
 * the speed and broadcasts it. reset clears the ROI, so the next ROI counts as the first again.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageLocation;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloShotOptions;
import com.raltatix.solo.android.util.AppPreferences;

import timber.log.Timber;

/**
 * Orbit shot: once its ROI is set, the copter circles it, paused until a direction is chosen.
 */
public class OrbitState extends ShotState<SoloShotOptions> {

    public static final String ACTION_ORBIT_STARTED = "com.raltatix.solo.android.action.ORBIT_STARTED";
    public static final String ACTION_ORBIT_ENDED = "com.raltatix.solo.android.action.ORBIT_ENDED";
    public static final String ACTION_ORBIT_STATUS = "com.raltatix.solo.android.action.ORBIT_STATUS";
    public static final String EXTRA_ORBIT_STATUS = "extra_orbit_status";
    public static final String ACTION_ORBIT_ROI_SET = "com.raltatix.solo.android.action_ORBIT_ROI_SET";
    public static final String ACTION_ORBIT_ROI_FIRST_SET = "com.raltatix.solo.android.action_ORBIT_ROI_FIRST_SET";
    public static final String EXTRA_ORBIT_ROI_LOCATION = "extra_orbit_roi_location";

    private static final float DEFAULT_CRUISE_SPEED = 4f;

    private final LocalBroadcastManager lbm;
    private final SoloMessageApi soloMessageApi;

    /**
     * Mode: 0 idle, 1 started and waiting for an ROI, 2 paused, 3 forward, 4 backward.
     */
    private int currentState;
    private LatLongAlt roi;
    /**
     * Holds the size of the speed only; setActiveState gives it a sign.
     */
    private float cruiseSpeed = DEFAULT_CRUISE_SPEED;

    public OrbitState(AppPreferences appPrefs, LocalBroadcastManager lbm, SoloMessageApi soloMessageApi) {
        super(appPrefs);
        this.lbm = lbm;
        this.soloMessageApi = soloMessageApi;
    }

    /**
     * Sends the given location to the copter as the orbit's ROI.
     */
    public void recordLocation(LatLong location) {
        // A plain LatLong gets altitude 0.
        final LatLongAlt roiLocation = location instanceof LatLongAlt
                ? (LatLongAlt) location : new LatLongAlt(location, 0);
        soloMessageApi.sendMessage(new SoloMessageLocation(roiLocation), null);
        // Applied here right after sending, without waiting for the copter.
        onRoiUpdated(roiLocation);
    }

    /**
     * The first ROI of the shot also starts the orbit, paused.
     */
    public void onRoiUpdated(LatLongAlt roiLocation) {
        // An ROI counts as the first when none was set since construction or since the last reset.
        final boolean isFirst = roi == null;
        roi = roiLocation;

        lbm.sendBroadcast(new Intent(ACTION_ORBIT_ROI_SET).putExtra(EXTRA_ORBIT_ROI_LOCATION, roiLocation));
        if (isFirst) {
            lbm.sendBroadcast(new Intent(ACTION_ORBIT_ROI_FIRST_SET));
            // Sends speed 0, which moves the mode from 1 to 2.
            setActiveState(2);
        }
    }

    public float getCruiseSpeed() {
        return cruiseSpeed;
    }

    /**
     * A running orbit takes the new speed at once.
     */
    public void setCruiseSpeed(float cruiseSpeed) {
        this.cruiseSpeed = cruiseSpeed;
        // While not active, the new speed waits for the next setActiveState.
        if (isActive())
            setActiveState(currentState);
    }

    @Override
    public int getState() {
        return currentState;
    }

    @Override
    public void setActiveState(int activeState) {
        // Modes 0, 1, 2 or any other value send 0, which pauses. Mode 4 with cruiseSpeed 4 sends
        // −4.
        float speed = 0f;
        if (activeState == 3)
            speed = cruiseSpeed;
        else if (activeState == 4)
            speed = -cruiseSpeed;

        setOptions(new SoloShotOptions(speed));
    }

    @Override
    public void reset() {
        // Only a shot that left mode 0 broadcasts its end, so resetting an idle shot twice stays
        // silent.
        final boolean needToSendBroadcast = currentState != 0;
        currentState = 0;
        roi = null;
        shotOptions = null;

        if (needToSendBroadcast)
            lbm.sendBroadcast(new Intent(ACTION_ORBIT_ENDED));
    }

    @Override
    public void start() {
        currentState = 1;
        Timber.d("Starting Orbit");
        lbm.sendBroadcast(new Intent(ACTION_ORBIT_STARTED));
    }

    /**
     * The state follows the cruise speed's sign: forward 3, backward 4, paused 2.
     */
    @Override
    public void onOptionsUpdated(SoloShotOptions options) {
        shotOptions = options;
        final float speed = options.getCruiseSpeed();
        // A speed of zero, including −0, counts as paused, since it is neither above nor below 0.
        currentState = speed > 0f ? 3 : speed < 0f ? 4 : 2;

        lbm.sendBroadcast(new Intent(ACTION_ORBIT_STATUS).putExtra(EXTRA_ORBIT_STATUS, currentState));
    }

    @Override
    public void setOptions(SoloShotOptions options) {
        soloMessageApi.sendMessage(options, null);
        onOptionsUpdated(options);
    }

    /**
     * Index 0 holds the ROI, null until it is set.
     */
    @Override
    public LatLongAlt[] getWaypoints() {
        return new LatLongAlt[]{roi};
    }

    @Override
    public Version getMinSupportedVersion() {
        return null;
    }
}
