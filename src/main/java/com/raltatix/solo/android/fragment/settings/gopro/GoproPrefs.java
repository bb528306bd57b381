/*
 * Shared base for the GoPro preference screens. Between onStart and onStop it listens for local
 * broadcasts about GoPro state, link state, heartbeat and the camera-model preference. On each one
 * it re-reads the GoPro state attributes from the drone and dispatches to onGoproStateUpdate or
 * onGoproDisconnected. The same dispatch also runs when a drone is attached. The host activity
 * must implement GoproPrefListener, and subclasses navigate through switchToGoproPref, which does
 * nothing while the fragment is detached.
 */
package com.raltatix.solo.android.fragment.settings.gopro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.IntDef;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloGoproStateV2;
import com.raltatix.solo.android.fragment.base.BaseFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class GoproPrefs extends BaseFragment{

    /**
     * Static and filled once in the static block. Every action added here needs a matching case in
     * the receiver's switch, or it is received and ignored.
     */
    private static final IntentFilter filter = new IntentFilter();
    /**
     * The two values accepted by PrefTypes. The host activity decides which screen each one shows.
     */
    public static final int CAMERA_MODE = 0;
    public static final int CAMERA_SETTINGS = 1;

    static{
        filter.addAction("com.raltatix.solo.android.action.GOPRO_SETTINGS_CACHE_UPDATE");
        filter.addAction("com.raltatix.services.android.lib.drone.companion.solo.event.GOPRO_STATE_V2_UPDATED");
        filter.addAction("com.raltatix.services.android.lib.drone.companion.solo.event.GOPRO_STATE_UPDATED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_TIMEOUT");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_RESTORED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED");
        filter.addAction("pref_camera_model");
    }


    private GoproPrefListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {

                case "pref_camera_model":
                    // The subclass hook runs before the refresh, so CameraModelFragment can
                    // already have requested the settings screen when updateCameraMode runs.
                    onCameraModelUpdated();
                    // falls through to refresh the camera mode
                case "com.raltatix.solo.android.action.GOPRO_SETTINGS_CACHE_UPDATE":
                case "com.raltatix.services.android.lib.drone.companion.solo.event.GOPRO_STATE_V2_UPDATED":
                case "com.raltatix.services.android.lib.drone.companion.solo.event.GOPRO_STATE_UPDATED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_TIMEOUT":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_RESTORED":
                    updateCameraMode();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time, so a host activity that does not implement the interface is caught
        // at once, not on the first navigation.
        if (!(activity instanceof GoproPrefListener))
            throw new IllegalStateException("Parent activity must implement " + GoproPrefListener.class.getName());

        this.listener = (GoproPrefListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that switchToGoproPref becomes a no-op after detach instead of calling the
        // old activity.
        this.listener = null;
    }

    protected void switchToGoproPref(@PrefTypes int cameraPref){
        if(listener != null){
            listener.switchToGoproPref(cameraPref);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while the fragment is
        // stopped are not seen. The onDroneAttached refresh covers the initial state.
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Syncs the subclass with the current GoPro state as soon as a drone is available, without
        // waiting for a broadcast.
        updateCameraMode();
    }

    @Override
    protected void onDroneDetached() {
        super.onDroneDetached();
    }

    /**
     * The default does nothing. Only "pref_camera_model" broadcasts reach this hook.
     */
    protected void onCameraModelUpdated(){

    }

    protected void updateCameraMode() {
        // Stays 0 when there is no drone, the link is down, or both attributes are null. All three
        // cases end in onGoproDisconnected.
        int linkState = 0;
        SoloGoproState soloGoproState = null;
        SoloGoproStateV2 soloGoproStateV2 = null;

        Drone drone = getDrone();
        if (drone != null && isLinkConnected()) {
            soloGoproState = drone.getAttribute("com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_GOPRO_STATE");
            soloGoproStateV2 = drone.getAttribute("com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_GOPRO_STATE_V2");
            // The V2 status wins when both states are present. For example, with V2 missing and a
            // V1 status of 3, the switch below calls onGoproStateUpdate(v1State, null).
            if (soloGoproStateV2 != null)
                linkState = soloGoproStateV2.getStatus();
            else if (soloGoproState != null)
                linkState = soloGoproState.getStatus();
        }

        // Statuses 2 to 4 mean the GoPro is connected
        switch (linkState) {
            case 2:
            case 3:
            case 4:
                // A status of 2 to 4 can only come from a state that was read, so at least one
                // argument is non-null here.
                onGoproStateUpdate(soloGoproState, soloGoproStateV2);
                break;

            default:
                onGoproDisconnected();
                break;
        }
    }

    /**
     * Subclass reaction when the status is outside 2 to 4 or no state can be read.
     */
    protected abstract void onGoproDisconnected();

    /**
     * Subclass reaction to a connected GoPro. Either argument may be null, but never both.
     */
    protected abstract void onGoproStateUpdate(SoloGoproState soloGoproState, SoloGoproStateV2 soloGoproStateV2);


    @IntDef({CAMERA_MODE, CAMERA_SETTINGS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PrefTypes{}

    /**
     * Implemented by the host activity, which performs the screen change that subclasses request.
     */
    public interface GoproPrefListener{
        void switchToGoproPref(@PrefTypes int cameraPref);
    }
}
