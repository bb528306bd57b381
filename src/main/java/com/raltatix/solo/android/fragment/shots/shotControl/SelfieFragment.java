/*
 * Runs the selfie shot screen on top of the shared scripted-shot controls. Service broadcasts
 * start and stop the shot and refresh the highlighted control, while altitude and GPS broadcasts
 * move the progress bar along the line between the shot's first two waypoints. The first forward
 * press in a shot builds the waypoints from the drone's position, yaw, gimbal pitch and the saved
 * selfie preferences, and hands them to the SelfieState before the forward state is sent. stopShot
 * clears the per-shot state (waypoint flag, gimbal API, instructions dialog) so the next shot
 * starts fresh.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.GimbalApi;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.SelfieInstructionsDialogFragment;
import com.raltatix.solo.android.service.sololink.shot.SelfieState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.AppPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

public class SelfieFragment extends ScriptedShotFragment {

    /**
     * Gimbal pitch limit used when setting the ROI height. A pitch above it gives the ROI the
     * drone's altitude; otherwise the ROI stays at 1.0.
     */
    private static final float GIMBAL_THRESHOLD_PITCH_ANGLE = -10;

    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.solo.android.action.SELFIE_STARTED");
        filter.addAction("com.raltatix.solo.android.action.SELFIE_STATUS");
        filter.addAction("com.raltatix.solo.android.action.SELFIE_ENDED");
        filter.addAction("com.raltatix.solo.android.action.SELFIE_SETTINGS_UPDATED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.ALTITUDE_UPDATED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.GPS_POSITION");
    }

    /**
     * The same tag is used to find an instructions dialog that is already shown and to show a new
     * one, so a restarted shot reuses the dialog instead of stacking a second one.
     */
    private static final String DIALOG_TAG = "Selfie instructions";
    private SelfieInstructionsDialogFragment selfieInstructionsDialog;

    /**
     * Fetched lazily on the first waypoint generation and dropped in stopShot.
     */
    private GimbalApi gimbalApi;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Looked up once per broadcast and shared by all the cases below.
            Drone drone = getDrone();
            ShotState currentShot = getCurrentShotState();

            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.SELFIE_STARTED":
                    startShot();
                    break;

                case "com.raltatix.solo.android.action.SELFIE_STATUS":
                    if (currentShot != null) {
                        showControlView(currentShot.getState());
                    }
                    break;

                case "com.raltatix.solo.android.action.SELFIE_ENDED":
                    stopShot();
                    break;

                case "com.raltatix.solo.android.action.SELFIE_SETTINGS_UPDATED":
                    if (currentShot != null) {
                        showControlView(currentShot.getState());
                    }
                    break;

                case "com.raltatix.services.android.lib.attribute.event.ALTITUDE_UPDATED":
                case "com.raltatix.services.android.lib.attribute.event.GPS_POSITION":
                    // validateGps checks the drone, the link, the SelfieState type and the GPS fix
                    // before any attribute is read. Progress is recomputed only while the shot is
                    // active and both waypoints exist, with index 0 as the start of the line and
                    // index 1 as its end.
                    if (validateGps(SelfieState.class)) {

                        if (currentShot.isActive()) {
                            Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
                            Altitude altitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ALTITUDE");
                            LatLongAlt[] waypointsLoc = currentShot.getWaypoints();
                            LatLongAlt firstLoc = waypointsLoc[0];
                            LatLongAlt lastLoc = waypointsLoc[1];

                            if (firstLoc != null && lastLoc != null) {
                                // The horizontal fix is paired with the current altitude, so the
                                // 3D distances are measured against waypoints that carry altitudes
                                // too.
                                int vehicleProgress = computeVehicleProgress(new LatLongAlt(droneGps.getPosition(), altitude.getAltitude()),
                                        firstLoc, lastLoc);

                                updateVehicleProgress(vehicleProgress);
                            }
                        }
                    }
                    break;
            }
        }

    };

    /**
     * Limits waypoint generation to once per shot; only stopShot resets it.
     */
    private AtomicBoolean areWayPointsSet = new AtomicBoolean(false);

    public SelfieFragment() {
        super(0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void startShot() {
        // Shows the controls at once instead of the instruction banner, plays the lock sound, and
        // opens the instructions dialog only if it is not already showing. It then resets the bar
        // to 0, which also disables the back button.
        super.startShot();

        controlLayout.setVisibility(View.VISIBLE);
        selectInstructions.setVisibility(View.GONE);
        final ShotState currentShot = getCurrentShotState();
        playSound(R.raw.spot_lock);

        FragmentManager fm = getChildFragmentManager();

        selfieInstructionsDialog = (SelfieInstructionsDialogFragment) fm.findFragmentByTag(DIALOG_TAG);
        if (selfieInstructionsDialog == null) {
            selfieInstructionsDialog = new SelfieInstructionsDialogFragment();
        }

        if (!selfieInstructionsDialog.isAdded()) {
            selfieInstructionsDialog.show(fm, DIALOG_TAG);
        }

        if (currentShot != null) {
            showControlView(currentShot.getState());
        }

        updateVehicleProgress(PROGRESS_MIN_VALUE);
    }

    @Override
    protected void stopShot() {
        super.stopShot();

        gimbalApi = null;
        areWayPointsSet.set(false);

        // dismissAllowingStateLoss lets the dialog close even when the end broadcast arrives after
        // the fragment's state has been saved.
        if (selfieInstructionsDialog != null) {
            selfieInstructionsDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return receiver;
    }

    @Override
    protected IntentFilter getFilter() {
        return filter;
    }

    @Override
    protected void handleForwardControlButton() {
        // Waypoints have to reach the SelfieState before the forward state is sent, so they are
        // set first. With no current shot, neither step happens.
        final ShotState currentShot = getCurrentShotState();
        if (currentShot != null) {
            setSelfieWayPoints();
            super.handleForwardControlButton();
        }
    }

    /***********************************************************************************************
     * HELPER METHODS
     **********************************************************************************************/

    private void setSelfieWayPoints() {
        // The flag is set even when generateSelfieWaypoints returned early, for example on an
        // invalid GPS fix, so later forward presses in the same shot do not try again.
        if (!areWayPointsSet.get()) {
            generateSelfieWaypoints();
        }
        areWayPointsSet.set(true);
    }

    private void generateSelfieWaypoints() {
        final ShotState shotState = getCurrentShotState();
        if (shotState != null && shotState instanceof SelfieState) {
            final SelfieState selfieState = (SelfieState) shotState;
            Drone drone = getDrone();
            if (drone != null) {
                Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
                if (droneGps.isValid()) {
                    Altitude altitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ALTITUDE");
                    final double droneAlt = altitude.getAltitude();
                    final LatLong droneCoord = droneGps.getPosition();
                    final LatLongAlt waypointStart = new LatLongAlt(droneCoord.getLatitude(), droneCoord
                            .getLongitude(), droneAlt);

                    Attitude droneAttitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ATTITUDE");
                    // Reverses the drone's yaw, so a yaw of 30 gives a bearing of 210. The end
                    // waypoint lies along that bearing at the saved selfie distance, raised by the
                    // saved selfie altitude.
                    final double gimbalYaw = 180 + droneAttitude.getYaw();
                    AppPreferences appPreferences = AppPreferences.getInstance(getContext());
                    LatLong secondCoord = MathUtils.newCoordFromBearingAndDistance(waypointStart, gimbalYaw,
                            appPreferences.getSelfieDistanceOut());
                    final LatLongAlt waypointEnd = new LatLongAlt(secondCoord.getLatitude(), secondCoord
                            .getLongitude(), droneAlt + appPreferences.getSelfieAltitudeUp());

                    // ROI defaults near the ground unless the gimbal is looking roughly level.
                    double cableAlt = 1.0;

                    if (gimbalApi == null) {
                        gimbalApi = GimbalApi.getApi(drone);
                    }

                    // A null orientation keeps the ROI at 1.0. A pitch above the threshold, such
                    // as -5, moves it to the drone's altitude.
                    GimbalApi.GimbalOrientation gimbalOrientation = gimbalApi.getGimbalOrientation();

                    if (gimbalOrientation != null && gimbalOrientation.getPitch() > GIMBAL_THRESHOLD_PITCH_ANGLE) {
                        cableAlt = droneAlt;
                    }

                    // The ROI estimate is derived from the start point on the same bearing, using
                    // a fixed distance of -8 and the altitude chosen above.
                    LatLong thirdCoord = MathUtils.newCoordFromBearingAndDistance(waypointStart, gimbalYaw,
                            -8d);
                    LatLongAlt waypointRoiEstimate = new LatLongAlt(thirdCoord.getLatitude(), thirdCoord.getLongitude(),
                            cableAlt);

                    // Start, end and ROI are stored on the SelfieState together; the receiver's
                    // progress updates later read waypoints 0 and 1 from the current shot state.
                    selfieState.setSelfieWaypoints(waypointStart, waypointEnd, waypointRoiEstimate);

                }
            }
        }
    }
}
