/*
 * Tracks the zipline smart shot on the app side and mirrors each change to local broadcast
 * listeners. start enters state 1 and loads the 3D preference. setActiveState builds a
 * SoloZiplineOptions with a signed cruise speed and sends it through the message API.
 * onOptionsUpdated then works out the state again from that speed's sign and broadcasts the
 * status, plus any change in 3D or camera lock. The 3D and camera-lock setters resend options
 * through refreshOptions, and reset returns to idle.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloZiplineLock;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloZiplineOptions;
import com.raltatix.solo.android.util.AppPreferences;

import timber.log.Timber;

public class ZiplineShotState extends ShotState<SoloZiplineOptions> {

    /**
     * Intent actions and extras for the local broadcasts sent by this state.
     */
    public static final String ACTION_ZIPLINE_STARTED = "com.raltatix.solo.android.action.ZIPLINE_STARTED";
    public static final String ACTION_ZIPLINE_ENDED = "com.raltatix.solo.android.action.ZIPLINE_ENDED";
    public static final String ACTION_ZIPLINE_STATUS = "com.raltatix.solo.android.action.ZIPLINE_STATUS";
    public static final String EXTRA_ZIPLINE_STATUS = "extra_zipline_status";

    public static final String ACTION_ZIPLINE_CRUISE_SPEED = "com.raltatix.solo.android.action.ZIPLINE_CRUISE_SPEED";
    public static final String EXTRA_ZIPLINE_CRUISE_SPEED = "extra_zipline_cruise_speed";

    public static final String ACTION_ZIPLINE_IS_3D_CHANGED = "com.raltatix.solo.android.action.ZIPLINE_IS_3D_CHANGED";
    public static final String EXTRA_ZIPLINE_IS_3D_ENABLED = "extra_zipline_is3d_enabled";

    public static final String ACTION_ZIPLINE_IS_CAMERA_LOCK_CHANGED = "com.raltatix.solo.android.action.ZIPLINE_IS_CAMERA_LOCK_CHANGED";
    public static final String EXTRA_ZIPLINE_IS_CAMERA_LOCK = "extra_zipline_camera_locked";

    /**
     * Minimum smartshot version that supports Zipline.
     */
    private static final Version SHOT_COMPAT_VERSION = Version.valueOf("2.4.0");

    private final SoloMessageApi soloMessageApi;
    private final LocalBroadcastManager lbm;

    // 0 idle, 1 looking for path, 2 paused, 3 flying forward, 4 flying backwards
    private int currentState = 0;
    protected SoloZiplineOptions ziplineOptions;

    /**
     * The last known 3D flag; onOptionsUpdated compares incoming options against it to decide
     * whether to broadcast a change.
     */
    private boolean is3DEnabled;

    public boolean is3DEnabled() {
        return is3DEnabled;
    }

    public void setIs3DEnabled(boolean is3dEnabled) {
        // The field is set before resending, so the resulting onOptionsUpdated sees no difference
        // and sends no IS_3D_CHANGED broadcast for this local change.
        this.is3DEnabled = is3dEnabled;
        refreshOptions();
    }

    private boolean cameraLock;

    public boolean isCameraLock() {
        return cameraLock;
    }

    public void setCameraLock(boolean locked) {
        // As with 3D, the field is updated first, so no camera-lock-changed broadcast follows from
        // this call.
        this.cameraLock = locked;
        refreshOptions();
    }

    public ZiplineShotState(AppPreferences appPrefs, LocalBroadcastManager lbm, SoloMessageApi soloMessageApi) {
        super(appPrefs);
        this.lbm = lbm;
        this.soloMessageApi = soloMessageApi;
    }

    @Override
    public int getState() {
        return currentState;
    }

    @Override
    public void reset() {
        // ZIPLINE_ENDED is sent only when leaving a non-idle state, so resetting an idle shot is
        // silent.
        final boolean needToSendBroadcast = currentState != 0;
        currentState = 0;
        ziplineOptions = null;
        shotOptions = null;

        if (needToSendBroadcast)
            lbm.sendBroadcast(new Intent(ACTION_ZIPLINE_ENDED));
    }

    @Override
    public void start() {
        currentState = 1;

        lbm.sendBroadcast(new Intent(ACTION_ZIPLINE_STARTED));

        // Only the 3D flag comes from preferences; cameraLock keeps whatever value it already had.
        is3DEnabled = appPrefs.getZipline3DEnabled();
        Timber.d("Starting Zipline");
    }

    @Override
    public void setActiveState(int activeState) {
        // Options are created lazily with zero speed and then reused for later calls.
        if (ziplineOptions == null)
            ziplineOptions = new SoloZiplineOptions(0f, is3DEnabled, cameraLock);

        currentState = activeState;
        // For example, a preference of 5 with state 4 sends -5, and with state 3 it sends 5.
        int appCruiseSpeed = appPrefs.getZiplineCruiseSpeed();
        switch (activeState) {
            case 4:
                // Flying backwards: negate the speed, then fall through.
                appCruiseSpeed = -appCruiseSpeed;

            case 3:
                ziplineOptions.setCruiseSpeed(appCruiseSpeed);
                break;

            default:
                // Covers states 0, 1 and 2, so each of them sends zero speed; onOptionsUpdated
                // then maps zero to state 2, meaning setActiveState(1) ends in the paused state.
                ziplineOptions.setCruiseSpeed(0f); //Pause the zipline. Aka, drone will still follow the selected path.
                break;
        }

        ziplineOptions.setCameraLock(cameraLock);
        ziplineOptions.setIs3D(is3DEnabled);

        setOptions(ziplineOptions);
    }

    public void refreshOptions() {
        // Resends options for the current state; while idle this still sends zero-speed options
        // and moves the state to 2.
        setActiveState(currentState);
    }

    @Override
    public void setOptions(SoloZiplineOptions options) {
        //Send the zipline options
        soloMessageApi.sendMessage(options, null);

        //Update the zipline state according to the message that was just sent
        onOptionsUpdated(options);
    }

    @Override
    public void onOptionsUpdated(SoloZiplineOptions message) {
        ziplineOptions = message;
        Timber.d("Zipline Options updated");
        // The speed's sign alone sets the state: positive gives 3, negative gives 4, and zero
        // gives 2.
        final float cruiseSpeed = message.getCruiseSpeed();

        //Check the cruise speed value to determine the zipline state
        if (cruiseSpeed > 0f) {
            currentState = 3;
        } else if (cruiseSpeed < 0f) {
            currentState = 4;
        } else {
            currentState = 2;
        }

        lbm.sendBroadcast(new Intent(ACTION_ZIPLINE_STATUS)
                .putExtra(EXTRA_ZIPLINE_STATUS, currentState));

        final boolean is3d = message.is3D();
        // A broadcast is sent only when the incoming flag differs from the stored one.
        if(is3DEnabled != is3d) {
            is3DEnabled = is3d;
            lbm.sendBroadcast(new Intent(ACTION_ZIPLINE_IS_3D_CHANGED)
                    .putExtra(EXTRA_ZIPLINE_IS_3D_ENABLED, is3d));
        }

        final boolean cameraLock = message.isCameraLock();
        if(this.cameraLock != cameraLock) {
            this.cameraLock = cameraLock;
            lbm.sendBroadcast(new Intent(ACTION_ZIPLINE_IS_CAMERA_LOCK_CHANGED)
                    .putExtra(EXTRA_ZIPLINE_IS_CAMERA_LOCK, cameraLock));
        }
    }

    public void onPathLock(SoloZiplineLock message) {
        // The state changes to paused only if the shot has started, but the status broadcast goes
        // out either way with the current state.
        if (isStarted())
            currentState = 2;

        lbm.sendBroadcast(new Intent(ACTION_ZIPLINE_STATUS)
                .putExtra(EXTRA_ZIPLINE_STATUS, currentState));
    }

    public void lockPath() {
        // Sends an empty lock request with no callback; this method does not change the state
        // itself.
        soloMessageApi.sendMessage(new SoloZiplineLock(), null);
    }

    @Override
    public LatLongAlt[] getWaypoints() {
        // The zipline has no waypoints, so an empty array is returned rather than null.
        return new LatLongAlt[0];
    }

    @Override
    public Version getMinSupportedVersion() {
        return SHOT_COMPAT_VERSION;
    }
}
