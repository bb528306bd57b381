/*
 * Client side of the follow shot. Each change of speed, look-at or follow preference is packed
 * into one SoloFollowOptionsV2, sent to the copter and applied here through onOptionsUpdated.
 * onOptionsUpdated derives the mode from the sign of the speed and broadcasts the status and any
 * flag that changed. start broadcasts and sends a paused options message. startFollowing turns on
 * follow-me on the Drone as a separate call, and reset turns it off again only if the shot had
 * left mode 0.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.FollowApi;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloFollowOptionsV2;
import com.raltatix.solo.android.util.AppPreferences;

import timber.log.Timber;

/**
 * Follow shot: the copter follows the phone. Follow preference 0 orbits the user, 1 is free look,
 * 2 is leash; look-at keeps the copter in place, looking at the user.
 */
public class FollowShotState extends ShotState<SoloFollowOptionsV2> {

    public static final String ACTION_FOLLOW_STARTED = "com.raltatix.solo.android.action.FOLLOW_STARTED";
    public static final String ACTION_FOLLOW_ENDED = "com.raltatix.solo.android.action.FOLLOW_ENDED";
    public static final String ACTION_FOLLOW_STATUS = "com.raltatix.solo.android.action.FOLLOW_STATUS";
    public static final String ACTION_FOLLOW_LOOK_AT = "com.raltatix.solo.android.action.FOLLOW_LOOK_AT";
    public static final String EXTRA_LOOK_AT_ENABLED = "extra_look_at_enabled";
    public static final String ACTION_FREE_LOOK_TOGGLED = "com.raltatix.solo.android.actionFREE_LOOK_TOGGLED";
    public static final String EXTRA_FREE_LOOK_ENABLED = "extra_free_look_enabled";

    private static final float DEFAULT_CRUISE_SPEED = 4f;

    private final LocalBroadcastManager lbm;
    private final SoloMessageApi soloMessageApi;
    private final Drone drone;

    /**
     * Mode: 0 idle, 2 paused, 3 forward, 4 backward. Only onOptionsUpdated and reset set it, so
     * leaving idle takes an options message.
     */
    private int currentState;
    private boolean lookAtEnabled;
    @SoloFollowOptionsV2.FollowPreference
    private int followPreference;
    /**
     * Holds the size of the speed only; getCruiseSpeedFor gives it a sign from the mode.
     */
    private float cruiseSpeed = DEFAULT_CRUISE_SPEED;

    public FollowShotState(AppPreferences appPrefs, LocalBroadcastManager lbm, SoloMessageApi soloMessageApi, Drone drone) {
        super(appPrefs);
        this.lbm = lbm;
        this.soloMessageApi = soloMessageApi;
        this.drone = drone;
    }

    public boolean isLookAtEnabled() {
        return lookAtEnabled;
    }

    @SoloFollowOptionsV2.FollowPreference
    public int getFollowPreference() {
        return followPreference;
    }

    /**
     * Hands the phone's position to the copter as the follow target.
     */
    public void startFollowing() {
        FollowApi.getApi(drone).enableFollowMe();
    }

    /**
     * A follow preference of -1 keeps the current one.
     */
    public void setOptions(int followPref, boolean lookAt) {
        if (followPref == -1)
            followPref = followPreference;

        // The speed matches the current mode, so changing look-at or the preference keeps the
        // orbit going in the same direction.
        setOptions(new SoloFollowOptionsV2(getCruiseSpeedFor(currentState), lookAt, followPref));
    }

    public float getCruiseSpeed() {
        return cruiseSpeed;
    }

    /**
     * Orbit speed around the user. A running orbit takes the new speed at once.
     */
    public void setCruiseSpeed(float cruiseSpeed) {
        this.cruiseSpeed = cruiseSpeed;
        // Resending the current mode carries the new size of the speed. While not active, the
        // value is only stored for the next send.
        if (isActive())
            setActiveState(currentState);
    }

    /**
     * Turns a mode into a signed speed: 3 gives +cruiseSpeed, 4 gives −cruiseSpeed and any other
     * mode gives 0. With cruiseSpeed 4, mode 4 gives −4.
     */
    private float getCruiseSpeedFor(int state) {
        switch (state) {
            case 3:
                return cruiseSpeed;
            case 4:
                return -cruiseSpeed;
            default:
                return 0f;
        }
    }

    @Override
    public int getState() {
        return currentState;
    }

    @Override
    public void setActiveState(int activeState) {
        // Keeps the current look-at and follow preference, so only the speed changes.
        setOptions(new SoloFollowOptionsV2(getCruiseSpeedFor(activeState), lookAtEnabled, followPreference));
    }

    @Override
    public void reset() {
        final boolean needToSendBroadcast = currentState != 0;
        currentState = 0;
        lookAtEnabled = false;
        // The preference goes back to 0, so the next start sends 0.
        followPreference = 0;
        shotOptions = null;

        if (needToSendBroadcast) {
            // Only a shot that left mode 0 disables follow-me here, so an idle reset sends nothing
            // to the Drone.
            FollowApi.getApi(drone).disableFollowMe();
            lbm.sendBroadcast(new Intent(ACTION_FOLLOW_ENDED));
        }
    }

    /**
     * Follow runs from its start, paused, orbiting the user.
     */
    @Override
    public void start() {
        Timber.d("Starting Follow");
        lbm.sendBroadcast(new Intent(ACTION_FOLLOW_STARTED));
        setActiveState(2);
    }

    /**
     * The state follows the cruise speed's sign: forward 3, backward 4, paused 2. A changed
     * look-at or follow preference is broadcast.
     */
    @Override
    public void onOptionsUpdated(SoloFollowOptionsV2 options) {
        shotOptions = options;
        final float speed = options.getCruiseSpeed();
        currentState = speed > 0f ? 3 : speed < 0f ? 4 : 2;
        // The status is put under OrbitState's extra key, so receivers must read it with that
        // constant.
        lbm.sendBroadcast(new Intent(ACTION_FOLLOW_STATUS).putExtra(OrbitState.EXTRA_ORBIT_STATUS, currentState));

        // Each flag is compared with the value held here, so an options message that repeats the
        // same flags sends only the status broadcast.
        if (lookAtEnabled != options.isLookAt()) {
            lookAtEnabled = options.isLookAt();
            lbm.sendBroadcast(new Intent(ACTION_FOLLOW_LOOK_AT).putExtra(EXTRA_LOOK_AT_ENABLED, lookAtEnabled));
        }

        if (followPreference != options.getFollowPreference()) {
            followPreference = options.getFollowPreference();
            // The extra holds the preference number itself, 0, 1 or 2.
            lbm.sendBroadcast(new Intent(ACTION_FREE_LOOK_TOGGLED).putExtra(EXTRA_FREE_LOOK_ENABLED, followPreference));
        }
    }

    @Override
    public void setOptions(SoloFollowOptionsV2 options) {
        soloMessageApi.sendMessage(options, null);
        onOptionsUpdated(options);
    }

    @Override
    public LatLongAlt[] getWaypoints() {
        // Follow has no waypoints: the result is an empty array, not null.
        return new LatLongAlt[0];
    }

    @Override
    public Version getMinSupportedVersion() {
        return null;
    }
}
