/*
 * Tracks which smart shot is running and keeps a ShotState object for it, switching shots on
 * request from the app or when the copter reports a shot. setCurrentShot sends the request and
 * switches locally at once. A successful send queues the shot type, and onMessageReceived checks
 * each SoloMessageShot against the oldest queued request, so the copter's answer does not switch
 * shots a second time. A switch resets the old state, builds the new one, broadcasts the type and
 * then starts the new state. Other copter messages are routed by message class and by the current
 * state's class, and estimateRoi works apart from the rest, from the drone's position, altitude,
 * heading and gimbal pitch.
 */
package com.raltatix.solo.android.service.sololink.shot;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.GimbalApi;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.coordinate.LatLong;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloFollowOptionsV2;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageLocation;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShot;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloMessageShotError;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloPanoStatus;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloRewindOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloShotOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloZiplineLock;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloZiplineOptions;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.TLVPacket;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineAttach;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplineDurations;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePathSettings;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePlaybackStatus;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.mpcc.SoloSplinePoint;
import com.raltatix.services.android.lib.drone.property.Altitude;
import com.raltatix.services.android.lib.model.AbstractCommandListener;
import com.raltatix.services.android.lib.drone.property.Attitude;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.service.ReturnHomeManager;
import com.raltatix.solo.android.util.AppPreferences;

import java.util.ArrayDeque;
import java.util.Queue;

import timber.log.Timber;

/**
 * Holds the current smart shot and its state, and the return home manager. Shot changes come from
 * the app (setCurrentShot) or from the copter (a shot message); either way they are broadcast as
 * SHOT_TYPE_UPDATE. Shot types: -1 none, 0 selfie, 1 orbit, 3 zipline, 5 follow, 6 cable cam,
 * 7 pano.
 */
public class ShotManager implements Drone.MessageListener {

    public static final String ACTION_SHOT_TYPE_UPDATE = "com.raltatix.solo.android.action.SHOT_TYPE_UPDATE";
    /**
     * Carries the new shot type, -1 when no shot runs.
     */
    public static final String EXTRA_SHOT_TYPE = "extra_shot_type";
    public static final String ACTION_SHOT_ERROR = "com.raltatix.solo.android.action.SHOT_ERROR";

    /**
     * A gimbal pitch above this (closer to level) gives no ROI estimate.
     */
    private static final double ROI_MIN_PITCH_ANGLE = -10;

    private final Context context;
    private final Drone drone;
    private final AppPreferences appPrefs;
    private final LocalBroadcastManager lbm;
    private final SoloMessageApi soloMessageApi;
    private final ReturnHomeManager returnHomeManager;

    /**
     * Shot types whose request was sent successfully, oldest first; each SoloMessageShot removes
     * one entry whether or not it matches.
     */
    private final Queue<Integer> requestedShots = new ArrayDeque<>();
    private int currentShot = -1;
    /**
     * Null whenever currentShot is -1, since a type without a state object is turned into -1.
     */
    private ShotState currentShotState;

    /**
     * Only the application context is kept, so the manager holds no reference to the caller's own
     * context.
     */
    public ShotManager(Context context, Drone drone) {
        this.context = context.getApplicationContext();
        this.drone = drone;
        this.appPrefs = AppPreferences.getInstance(this.context);
        this.lbm = LocalBroadcastManager.getInstance(this.context);
        this.soloMessageApi = SoloMessageApi.getApi(drone);
        this.returnHomeManager = new ReturnHomeManager(appPrefs, lbm, soloMessageApi);
        // The saved return home options are in force before the first link too.
        returnHomeManager.start();
    }

    /**
     * Sends the saved return home preferences to the copter.
     */
    public void start() {
        returnHomeManager.start();
    }

    public ReturnHomeManager getReturnHomeManager() {
        return returnHomeManager;
    }

    public int getCurrentShot() {
        return currentShot;
    }

    public ShotState getCurrentShotState() {
        return currentShotState;
    }

    /**
     * Asks the copter for the given shot; -1 ends the current one.
     */
    public void setCurrentShot(final int shotType) {
        // Only a successful send queues the type; on error or timeout nothing is queued, so the
        // copter's next shot message, if any, is taken as a change of its own.
        soloMessageApi.sendMessage(new SoloMessageShot(shotType), new AbstractCommandListener() {
            @Override
            public void onSuccess() {
                requestedShots.add(shotType);
            }

            @Override
            public void onError(int executionError) {
            }

            @Override
            public void onTimeout() {
            }
        });
        // The switch happens locally right away, whatever the outcome of the send.
        onShotTypeUpdated(shotType);
    }

    private void onShotTypeUpdated(int shotType) {
        // A repeat of the current type leaves the running state untouched: no reset, broadcast or
        // restart.
        if (shotType == currentShot)
            return;

        // The old state is reset before the new one is built, so its end broadcast goes out before
        // the type update.
        if (currentShotState != null)
            currentShotState.reset();

        currentShot = shotType;
        currentShotState = createShotState(shotType);
        // Types with no state (2, 4 or any value outside the switch) become -1, so the broadcast
        // below reports no shot rather than the unknown number.
        if (currentShotState == null)
            currentShot = -1;

        Timber.i("Current shot: %d", currentShot);
        lbm.sendBroadcast(new Intent(ACTION_SHOT_TYPE_UPDATE).putExtra(EXTRA_SHOT_TYPE, currentShot));

        // Started only after the type broadcast, so receivers learn the new type before the
        // state's own start broadcast.
        if (currentShotState != null)
            currentShotState.start();
    }

    /**
     * Builds a fresh state on every switch, sharing the same preferences, broadcast manager and
     * message API; follow and cable cam also get the drone, and cable cam the context.
     */
    private ShotState createShotState(int shotType) {
        switch (shotType) {
            case 0:
                return new SelfieState(appPrefs, lbm, soloMessageApi);
            case 1:
                return new OrbitState(appPrefs, lbm, soloMessageApi);
            case 3:
                return new ZiplineShotState(appPrefs, lbm, soloMessageApi);
            case 5:
                return new FollowShotState(appPrefs, lbm, soloMessageApi, drone);
            case 6:
                return new CableCamState(context, appPrefs, lbm, soloMessageApi, drone);
            case 7:
                return new PanoShotState(appPrefs, lbm, soloMessageApi);
            default:
                return null;
        }
    }

    /**
     * Hands a message from the copter to the return home manager or to the current shot's state.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(TLVPacket message) {
        if (message instanceof SoloMessageShot) {
            // The copter answers each shot request with the shot it took; only a different shot,
            // or one started from the controller, changes the current shot.
            final int shotType = ((SoloMessageShot) message).getShotType();
            // Example: the app asks for 1 and the queue holds [1]; the copter reports 1, the poll
            // gives 1 and nothing changes. If the copter reports 0 instead, the poll gives 1, they
            // differ, and the shot switches to selfie. A shot started from the controller finds
            // the queue empty, the poll gives null, and the shot switches.
            final Integer requested = requestedShots.poll();
            if (requested == null || requested != shotType)
                onShotTypeUpdated(shotType);
        } else if (message instanceof SoloMessageShotError) {
            // The error broadcast carries no extras, only the action.
            lbm.sendBroadcast(new Intent(ACTION_SHOT_ERROR));
        } else if (message instanceof SoloRewindOptions) {
            // Rewind options go to the return home manager whatever shot is running.
            returnHomeManager.onOptionsUpdated((SoloRewindOptions) message);
        } else if (currentShotState instanceof PanoShotState && message instanceof SoloPanoStatus) {
            ((PanoShotState) currentShotState).onAutoRunStatusUpdated((SoloPanoStatus) message);
        } else if (currentShotState instanceof ZiplineShotState && message instanceof SoloZiplineLock) {
            ((ZiplineShotState) currentShotState).onPathLock((SoloZiplineLock) message);
        } else if (currentShotState instanceof OrbitState && message instanceof SoloMessageLocation) {
            ((OrbitState) currentShotState).onRoiUpdated(((SoloMessageLocation) message).getCoordinate());
        } else if (currentShotState instanceof CableCamState) {
            // While cable cam runs, every remaining message ends in this branch, so the options
            // branch below never sees one; messages other than the five spline types are dropped.
            final CableCamState cableCamState = (CableCamState) currentShotState;
            if (message instanceof SoloSplinePoint)
                cableCamState.onPointRecorded((SoloSplinePoint) message);
            else if (message instanceof SoloSplineAttach)
                cableCamState.onSplineAttached((SoloSplineAttach) message);
            else if (message instanceof SoloSplineDurations)
                cableCamState.onDurationsReceived((SoloSplineDurations) message);
            else if (message instanceof SoloSplinePlaybackStatus)
                cableCamState.onPlaybackStatus((SoloSplinePlaybackStatus) message);
            else if (message instanceof SoloSplinePathSettings)
                cableCamState.onOptionsUpdated((SoloSplinePathSettings) message);
        } else if ((currentShotState instanceof PanoShotState && message instanceof SoloPanoOptions)
                || (currentShotState instanceof ZiplineShotState && message instanceof SoloZiplineOptions)
                || (currentShotState instanceof FollowShotState && message instanceof SoloFollowOptionsV2)
                || ((currentShotState instanceof SelfieState || currentShotState instanceof OrbitState)
                && message instanceof SoloShotOptions && !(message instanceof SoloFollowOptionsV2))) {
            // Each state gets only its own options class, and a follow options message never
            // reaches a selfie or orbit state; a message matched by no branch is ignored.
            currentShotState.onOptionsUpdated(message);
        }
    }

    /**
     * Where the camera looks: the ground point along the copter's heading at the gimbal's pitch.
     * Null without a valid position or with the gimbal near level.
     */
    public static LatLongAlt estimateRoi(Drone drone) {
        final Gps gps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
        final GimbalApi.GimbalOrientation orientation = GimbalApi.getApi(drone).getGimbalOrientation();
        // A pitch of exactly -10 still passes; -5 returns null.
        if (gps == null || !gps.isValid() || orientation == null || orientation.getPitch() > ROI_MIN_PITCH_ANGLE)
            return null;

        final Altitude altitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ALTITUDE");
        final Attitude attitude = drone.getAttribute("com.raltatix.services.android.lib.attribute.ATTITUDE");
        // Ground distance is altitude over the tangent of the angle below the horizon. Example: 20
        // m at -45 degrees gives 20 / 1 = 20 m; at -10 degrees about 20 / 0.176, or 113 m; at -90
        // degrees the tangent is huge and the distance is close to 0.
        final double distance = altitude.getAltitude() / Math.tan(Math.toRadians(-orientation.getPitch()));
        // The copter's yaw serves as the bearing from its own position.
        final LatLong roi = MathUtils.newCoordFromBearingAndDistance(gps.getPosition(), attitude.getYaw(), distance);
        // A ground point, so its altitude is 0.
        return new LatLongAlt(roi, 0);
    }
}
