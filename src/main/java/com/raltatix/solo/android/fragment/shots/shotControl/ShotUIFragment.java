/*
 * Base class for shot-control panes. It requires the host activity to implement
 * ShotControlListener. Between onStart and onStop it registers the receiver and filter supplied by
 * the subclass with the broadcast manager. It turns drone attach and detach into startShot and
 * stopShot calls, which report start, end and setup completion to that listener. A flag set only
 * by the base startShot and stopShot lets the attach and detach hooks detect an override that
 * skipped super, in which case they throw SuperNotCalledException.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.fragment.shots.ShotControlListener;
import com.raltatix.solo.android.util.exception.SuperNotCalledException;

/**
 * Fragment base class for the control editing controlUi pane for the different shot types.
 */
public abstract class ShotUIFragment extends BaseFragment {

    /**
     * Set to true only by the base startShot and stopShot; the drone hooks clear it just before
     * calling them, so an override that never calls super leaves it false.
     */
    private boolean called;

    /**
     * Cached in onStart so that onStop checks the same receiver and filter pair, keeping
     * registration and unregistration matched.
     */
    private BroadcastReceiver receiver;

    private IntentFilter filter;

    /**
     * Host activity, held from onAttach until onDetach; every listener call checks for null, so
     * shot events that arrive while detached are dropped.
     */
    private ShotControlListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof ShotControlListener)) {
            throw new IllegalStateException("Parent activity must implement " + ShotControlListener.class.getSimpleName());
        }

        listener = (ShotControlListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        receiver = getReceiver();
        filter = getFilter();
        // If either value is null, nothing is registered and the fragment receives no broadcasts.
        if (receiver != null && filter != null) {
            getBroadcastManager().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (receiver != null && filter != null) {
            getBroadcastManager().unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Cleared before the call so that only the base startShot can set it again.
        called = false;
        startShot();
        if (!called) {
            throw new SuperNotCalledException("ShotUiFragment " + this + " did not call through to super.startShot()");
        }
    }

    @Override
    protected void onDroneDetached() {
        super.onDroneDetached();
        called = false;
        stopShot();
        if (!called) {
            throw new SuperNotCalledException("ShotUiFragment " + this + " did not call through to super.stopShot()()");
        }
    }

    /**
     * Returns the shot type associated with the current control fragment.
     */
    public abstract int getShotType();

    /**
     * Receiver that listens for shot updates.
     */
    protected abstract BroadcastReceiver getReceiver();

    protected abstract IntentFilter getFilter();

    protected void startShot() {
        called = true;
        //only run if the current shot type is the same as the shot type of the class
        if (getCurrentShot() == getShotType() && listener != null) {
            listener.onShotStarted(getShotType());
        }
    }

    protected void stopShot() {
        called = true;
        // Views are reset before the listener hears of the end, even when no listener is attached.
        resetViews();
        if (listener != null) {
            listener.onShotEnded(getShotType());
        }
    }

    protected abstract void resetViews();

    /**
     * Reports that setup for this shot type is done; it does nothing while the fragment is
     * detached from its activity.
     */
    protected void shotSetupComplete() {
        if (listener != null) {
            listener.onShotSetupCompleted(getShotType());
        }
    }
}
