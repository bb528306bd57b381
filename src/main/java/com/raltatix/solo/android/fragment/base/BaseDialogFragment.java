/*
 * Dialog base that listens to a BaseActivity host for drones while started and calls
 * onDroneAttached once for each attachment. onStart registers the listener and, if the host
 * already has a Drone, attaches it right away; onStop unregisters and clears the attachment, so
 * the next start attaches again. There is no detach hook here. getCurrentShotState reads the
 * host's shot manager and returns null when the host or manager is missing.
 */
package com.raltatix.solo.android.fragment.base;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.activity.BaseActivity;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;
import com.raltatix.solo.android.service.sololink.shot.ShotState;

/**
 * Base of the app's dialogs: like BaseFragment, onDroneAttached runs while started once the host
 * screen has a Drone.
 */
public class BaseDialogFragment extends DialogFragment implements BaseActivity.DroneListener {

    /**
     * Non-null from an attach until the next onDroneUnavailable; it keeps onDroneAttached from
     * running twice.
     */
    private Drone attachedDrone;

    @Override
    public void onStart() {
        super.onStart();
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.addDroneListener(this);
            final Drone drone = activity.getDrone();
            if (drone != null)
                onDroneAvailable(drone);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final BaseActivity activity = getBaseActivity();
        if (activity != null)
            activity.removeDroneListener(this);
        onDroneUnavailable();
    }

    @Override
    public void onDroneAvailable(Drone drone) {
        // A second available call while a drone is attached, for example from the listener after
        // onStart already attached it, is ignored.
        if (attachedDrone == null) {
            attachedDrone = drone;
            onDroneAttached(drone);
        }
    }

    @Override
    public void onDroneUnavailable() {
        attachedDrone = null;
    }

    protected void onDroneAttached(Drone drone) {
    }

    /**
     * Null when the dialog is not attached or the host is not a BaseActivity; callers then skip
     * the drone work.
     */
    private BaseActivity getBaseActivity() {
        final FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    public ShotState getCurrentShotState() {
        final BaseActivity activity = getBaseActivity();
        final ShotManager shotManager = activity == null ? null : activity.getShotManager();
        return shotManager == null ? null : shotManager.getCurrentShotState();
    }
}
