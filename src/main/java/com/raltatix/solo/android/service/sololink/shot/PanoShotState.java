/*
 * Keeps the panorama shot's settings and pushes each change to the copter. The settings are pan
 * angle, camera FOV, pano preference, the running flag and a numeric state. Setters clamp or
 * filter their input, then call refreshOptions, which builds a SoloPanoOptions and hands it to
 * setOptions. setOptions sends the options through the message API and feeds the same object to
 * onOptionsUpdated, which copies the values back into the fields and sends local broadcasts. That
 * feedback is how listeners learn of local changes.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.github.zafarkhaja.semver.Version;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoStatus;
import com.raltatix.solo.android.util.AppPreferences;

import timber.log.Timber;

public class PanoShotState extends ShotState<SoloPanoOptions> {

    public static final String ACTION_PANO_VIDEO_STATUS = "com.raltatix.solo.android.action.PANO_VIDEO_STATUS";
    public static final String ACTION_PANO_PHOTO_STATUS = "com.raltatix.solo.android.action.PANO_PHOTO_AUTO_STATUS";
    public static final String EXTRA_PANO_PHOTO_STATUS_TOTAL_STEPS = "com.raltatix.solo.android.action.PANO_PHOTO_STATUS_TOTAL_STEPS";
    public static final String EXTRA_PANO_PHOTO_STATUS_CURRENT_STEP = "com.raltatix.solo.android.action.PANO_PHOTO_STATUS_CURRENT_STEP";

    public static final String ACTION_PANO_STARTED = "com.raltatix.solo.android.action.PANO_STARTED";
    public static final String ACTION_PANO_ENDED = "com.raltatix.solo.android.action.PANO_ENDED";
    public final static String ACTION_PANO_PREFERENCE_CHANGED = "com.raltatix.solo.android.actionPANO_PREFERENCE_CHANGED";

    public static final int PANO_ANGLE_MIN = 90;
    public static final int PANO_ANGLE_MAX = 360;
    public static final int PANO_CAMERA_FOV_MIN = 60;
    public static final int PANO_CAMERA_FOV_MAX = 180;

    public final static float PANO_YAW_SPEED_DEGREES_MIN = 1f;
    public final static float PANO_YAW_SPEED_DEGREES_MAX = 60f;

    private static final Version SHOT_COMPAT_VERSION = Version.valueOf("2.4.0");

    /**
     * The state is 0 after start, reset or a preference change, and 1 after setRunning. In
     * setActiveState, 3 and 4 select a yaw direction; any other value means no yaw.
     */
    private int currentState;
    private int panAngle;
    private float cameraFOV;

    @SoloPanoOptions.PanoPreference
    private int panoPreference;

    private boolean isRunning;

    private final LocalBroadcastManager lbm;
    private final SoloMessageApi soloMessageApi;

    public PanoShotState(AppPreferences appPrefs, LocalBroadcastManager lbm, SoloMessageApi soloLinkApi) {
        super(appPrefs);

        currentState = 0;
        panAngle = 120;
        cameraFOV = 160f;
        isRunning = false;

        this.lbm = lbm;
        this.soloMessageApi = soloLinkApi;
    }

    public int getPanAngle() {
        return panAngle;
    }

    /**
     * The value is clamped to 90..360 before it is stored, so 400 becomes 360 and 45 becomes 90.
     * This also keeps the later short cast in range.
     */
    public void setPanAngle(int panAngle) {
        if (panAngle > PANO_ANGLE_MAX)
            panAngle = PANO_ANGLE_MAX;
        else if (panAngle < PANO_ANGLE_MIN)
            panAngle = PANO_ANGLE_MIN;

        this.panAngle = panAngle;

        refreshOptions();
    }

    public float getCameraFOV() {
        return cameraFOV;
    }

    /**
     * Out-of-range values snap to the nearest bound, for example 200 becomes 180 and 30 becomes
     * 60.
     */
    public void setCameraFOV(float cameraFOV) {
        if (cameraFOV > PANO_CAMERA_FOV_MAX)
            cameraFOV = PANO_CAMERA_FOV_MAX;
        else if (cameraFOV < PANO_CAMERA_FOV_MIN)
            cameraFOV = PANO_CAMERA_FOV_MIN;

        this.cameraFOV = cameraFOV;

        refreshOptions();
    }

    public int getPanoPreference() {
        return panoPreference;
    }

    /**
     * The field is updated before refreshOptions runs. The comparison in onOptionsUpdated then
     * sees equal values, so the preference broadcast is sent only once, here.
     */
    public void setPanoPreference(@SoloPanoOptions.PanoPreference int panoPreference) {
        if (panoPreference != this.panoPreference) {
            this.panoPreference = panoPreference;
            lbm.sendBroadcast(new Intent(ACTION_PANO_PREFERENCE_CHANGED));
            refreshOptions();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * The state is forced to 1 whatever value of running is passed, including false.
     */
    public void setRunning(boolean running) {
        isRunning = running;

        //Immediately set the state to 'panorama' mode.
        currentState = 1;

        //Immediately set the pano options.
        refreshOptions();
    }

    @Override
    public int getState() {
        return currentState;
    }

    @Override
    public void reset() {
        isRunning = false;
        currentState = 0;
        lbm.sendBroadcast(new Intent(ACTION_PANO_ENDED));
    }

    @Override
    public void start() {
        lbm.sendBroadcast(new Intent(ACTION_PANO_STARTED));

        Timber.i("Starting Pano shot.");
        currentState = 0;
        isRunning = false;
        // The preference is reset without its own broadcast. The following refresh sees no
        // difference, so ACTION_PANO_PREFERENCE_CHANGED is not sent.
        panoPreference = 0;

        //Send the initial pano options to the copter.
        refreshOptions();
    }

    /**
     * The options are built from the current fields, and only the yaw speed depends on
     * activeState. Example: with a preference yaw speed of 20, state 3 sends 20, state 4 sends
     * -20, and any other state sends 0.
     */
    @Override
    public void setActiveState(int activeState) {
        SoloPanoOptions options = new SoloPanoOptions(panoPreference, isRunning, (short) panAngle, 0f,
                cameraFOV);

        this.currentState = activeState;
        int yawSpeed = appPrefs.getPanoYawSpeed();
        switch (activeState) {
            case 4:
                //Opposite direction: negate the yaw speed, then fall through.
                yawSpeed = -yawSpeed;
            case 3:
                options.setDegreesPerSecondYawSpeed(yawSpeed);
                break;

            default:
                options.setDegreesPerSecondYawSpeed(0f);
                break;
        }

        setOptions(options);
    }

    @Override
    public void onOptionsUpdated(SoloPanoOptions options) {
        // Pan angle and FOV are taken from the options as given, without the setters' clamping.
        this.panAngle = options.getPanAngle();
        this.cameraFOV = options.getCameraFOV();

        if (panoPreference != options.getPanoPreference()) {
            panoPreference = options.getPanoPreference();
            lbm.sendBroadcast(new Intent(ACTION_PANO_PREFERENCE_CHANGED));
            // A changed preference drops the state back to 0.
            currentState = 0;
        }

        if (isRunning != options.isRunning()) {
            isRunning = options.isRunning();
            // The running-flag broadcast carries no step extras, unlike the one from
            // onAutoRunStatusUpdated.
            lbm.sendBroadcast(new Intent(ACTION_PANO_PHOTO_STATUS));
        }

        // This broadcast is sent on every call, even when no field changed.
        lbm.sendBroadcast(new Intent(ACTION_PANO_VIDEO_STATUS));
    }

    @Override
    public LatLongAlt[] getWaypoints() {
        return new LatLongAlt[0];
    }

    @Override
    public Version getMinSupportedVersion() {
        return null;
    }

    /**
     * Step progress is broadcast only while the shot is running; status updates are ignored
     * otherwise.
     */
    public void onAutoRunStatusUpdated(SoloPanoStatus panoStatus) {
        if (isRunning) {
            final Intent photoStatusIntent = new Intent(ACTION_PANO_PHOTO_STATUS);
            photoStatusIntent.putExtra(EXTRA_PANO_PHOTO_STATUS_CURRENT_STEP, panoStatus.getCurrentStep());
            photoStatusIntent.putExtra(EXTRA_PANO_PHOTO_STATUS_TOTAL_STEPS, panoStatus.getTotalSteps());

            lbm.sendBroadcast(photoStatusIntent);
        }
    }

    protected void refreshOptions() {
        // The yaw speed is always 0 here. Any setter call after setActiveState therefore sends
        // options with no yaw.
        setOptions(new SoloPanoOptions(panoPreference, isRunning, (short) panAngle, 0f, cameraFOV));
    }

    /**
     * Sets the options on the copter.
     */
    @Override
    public void setOptions(SoloPanoOptions options) {
        // The options are sent first, then applied locally and broadcast through onOptionsUpdated.
        soloMessageApi.sendMessage(options, null);
        this.onOptionsUpdated(options);
    }
}
