/*
 * Keeps the rewind and return-home settings in step between stored preferences, the drone and
 * in-app listeners. start() loads the stored values and sends them to the drone. Each setter saves
 * its value, sends a local ACTION_REWIND_OPTIONS_UPDATED broadcast, and, except the
 * location-target setter, resends the options. onOptionsUpdated takes the drone's values without
 * saving or resending them. When the target is RETURN_TO_ME, startBroadcastingHomeLocation runs a
 * handler loop that sends the home location every five seconds until endBroadcastingLocation is
 * called.
 */
package com.raltatix.solo.android.service;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloReturnHomeLocationMessage;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloRewindOptions;
import com.raltatix.solo.android.util.AppPreferences;

/**
 * This class handles the logic for rewind and land.
 */
public class ReturnHomeManager {

    /**
     * Broadcast action for options update.
     */
    public static final String ACTION_REWIND_OPTIONS_UPDATED = "com.raltatix.solo.android.action.REWIND_OPTIONS_UPDATED";

    /**
     * Possible return destination preference
     */
    public @interface ReturnLocationPreference {
    }

    /**
     * Of these values, only RETURN_TO_ME changes behaviour here, by starting the home location
     * loop.
     */
    public static final int RETURN_TO_LAUNCH = 0;

    public static final int RETURN_TO_ME = 1;

    public static final int RETURN_TO_WAYPOINT = 2;

    //Rewind distance values expressed in meters.
    public static float REWIND_DISTANCE_MIN_METRIC = 0f;
    public static float REWIND_DISTANCE_MAX_METRIC = 60f;
    public static float REWIND_DISTANCE_DEFAULT_METRIC = 20f;

    //Rewind distance values expressed in feet.
    public static float REWIND_DISTANCE_MIN_IMPERIAL = 0f;
    /**
     * Imperial limits are the metric ones converted and rounded: 60 m is about 196.9 ft, giving
     * 197, and 20 m is about 65.6 ft, giving 66.
     */
    public static float REWIND_DISTANCE_MAX_IMPERIAL = 197f;
    public static float REWIND_DISTANCE_DEFAULT_IMPERIAL = 66f;

    private final AppPreferences appPrefs;
    private final SoloMessageApi soloMessageApi;
    private final LocalBroadcastManager lbm;

    /**
     * Milliseconds between home location sends, and also the delay before the first send.
     */
    private final int LOCATION_BROADCAST_INTERVAL = 5 * 1000;
    /**
     * Built without a looper, so callbacks run on the looper of the thread that constructs this
     * manager.
     */
    private final Handler handler = new Handler();

    private LatLongAlt homeLocation;

    @ReturnLocationPreference
    private int returnLocationPreference = RETURN_TO_LAUNCH;

    @SoloRewindOptions.ReturnPreference
    private int returnPreference = 0;
    private boolean isRewindEnabled = true;
    private float rewindDistance = REWIND_DISTANCE_DEFAULT_METRIC;

    /**
     * Starts true so that the first startBroadcastingHomeLocation call also clears the handler.
     */
    private boolean isBroadcastingLocation = true;
    private boolean shouldBroadcastLocation = false;

    public ReturnHomeManager(AppPreferences appPrefs, LocalBroadcastManager lbm, SoloMessageApi soloLinkApi) {
        this.appPrefs = appPrefs;
        this.lbm = lbm;
        this.soloMessageApi = soloLinkApi;
    }

    /**
     * Should run before broadcasting starts so the drone gets the stored preferences rather than
     * the field defaults.
     */
    public void start() {
        //Retrieve rewind preferences.
        isRewindEnabled = appPrefs.getRewindEnabled();
        returnPreference = appPrefs.getReturnLandBehavior();
        returnLocationPreference = appPrefs.getReturnLocation();
        rewindDistance = appPrefs.getRewindDistance();

        refreshOptions();
    }

    public void startBroadcastingHomeLocation() {
        // Stopping first removes any loop already posted, so repeated calls never run two loops at
        // once.
        if (isBroadcastingLocation)
            endBroadcastingLocation();

        switch (returnLocationPreference) {
            case RETURN_TO_ME:
                //Start the broadcast loop.
                shouldBroadcastLocation = true;
                // The first send comes one interval after this call, not at once; the runnable
                // reposts itself only while shouldBroadcastLocation is true.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isBroadcastingLocation = true;

                        sendHomeLocationToDrone();

                        if (shouldBroadcastLocation) {
                            handler.postDelayed(this, LOCATION_BROADCAST_INTERVAL);
                        }
                    }
                }, LOCATION_BROADCAST_INTERVAL);
                break;
        }
    }

    public void endBroadcastingLocation() {
        // A null token removes every callback and message posted on this handler, including the
        // self-reposting runnable.
        handler.removeCallbacksAndMessages(null);
        shouldBroadcastLocation = false;
        isBroadcastingLocation = false;
    }

    /**
     * Send rewind preferences to solo.
     */
    protected void refreshOptions() {
        final SoloRewindOptions options = new SoloRewindOptions(isRewindEnabled, returnPreference, rewindDistance);
        soloMessageApi.sendMessage(options, null);
    }

    /**
     * Sends the home location to the drone.
     */
    protected void sendHomeLocationToDrone() {
        // With no home location, nothing is sent but the loop keeps running, so a location set
        // later goes out on the next tick.
        if (homeLocation != null) {
            SoloReturnHomeLocationMessage locationMessage = new SoloReturnHomeLocationMessage(homeLocation);
            soloMessageApi.sendMessage(locationMessage, null);
        }
    }

    /**
     * Called when new rewind options have been received from solo.
     *
     * @param options New rewind options from solo.
     */
    public void onOptionsUpdated(SoloRewindOptions options) {
        // The drone's values update memory and notify listeners but are not written to preferences
        // or sent back.
        isRewindEnabled = options.isRewindEnabled();
        rewindDistance = options.getRewindDistance();
        returnPreference = options.getReturnPreference();

        lbm.sendBroadcast(new Intent(ACTION_REWIND_OPTIONS_UPDATED));
    }

    public float getRewindDistance() {
        return rewindDistance;
    }

    public void setRewindDistance(float rewindDistance) {
        this.rewindDistance = rewindDistance;

        appPrefs.setRewindDistance(rewindDistance);

        lbm.sendBroadcast(new Intent(ACTION_REWIND_OPTIONS_UPDATED));

        refreshOptions();
    }

    @SoloRewindOptions.ReturnPreference
    public int getReturnPreference() {
        return returnPreference;
    }

    public void setReturnPreference(@SoloRewindOptions.ReturnPreference int preference) {
        returnPreference = preference;

        appPrefs.setReturnLandBehavior(preference);

        lbm.sendBroadcast(new Intent(ACTION_REWIND_OPTIONS_UPDATED));

        refreshOptions();
    }

    public int getReturnLocationPreference() {
        return returnLocationPreference;
    }

    public void setReturnLocationPreference(int preference) {
        returnLocationPreference = preference;

        // No options are resent here, and the broadcast loop only picks up the new target on the
        // next startBroadcastingHomeLocation call.
        appPrefs.setReturnLocation(preference);

        lbm.sendBroadcast(new Intent(ACTION_REWIND_OPTIONS_UPDATED));
    }

    public boolean isRewindEnabled() {
        return isRewindEnabled;
    }

    public void setRewindEnabled(boolean isEnabled) {
        isRewindEnabled = isEnabled;

        appPrefs.setRewindEnabled(isEnabled);

        lbm.sendBroadcast(new Intent(ACTION_REWIND_OPTIONS_UPDATED));

        refreshOptions();
    }

    public LatLongAlt getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(LatLongAlt homeLocation) {
        // Read on every loop tick, so the next send uses this value without restarting the loop.
        this.homeLocation = homeLocation;
    }
}
