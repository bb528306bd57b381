/*
 * Fragment base that ties each fragment to its BaseActivity host. While started it is a registered
 * drone listener and turns the host's available and unavailable calls into single onDroneAttached
 * and onDroneDetached calls, guarded by attachedDrone. The getters pass through to the host
 * (drone, link and Wi-Fi state, solo state, shot manager) and fall back to null, false or -1 when
 * the host is missing or not a BaseActivity; getApplication and getBroadcastManager instead need
 * an attached activity. playSound plays a raw resource on a MediaPlayer that releases itself when
 * done.
 */
package com.raltatix.solo.android.fragment.base;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.solo.android.activity.BaseActivity;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.unit.UnitManager;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;

import timber.log.Timber;

/**
 * Base of the app's fragments: gives access to the host screen's Drone and shot manager. While the
 * fragment is started (so after onViewCreated), onDroneAttached runs once a Drone is available and
 * onDroneDetached when it goes away or the fragment stops.
 */
public class BaseFragment extends Fragment implements BaseActivity.DroneListener {

    /**
     * Non-null while onDroneAttached has run without a matching onDroneDetached; only the two
     * listener methods below change it.
     */
    private Drone attachedDrone;

    @Override
    public void onStart() {
        super.onStart();
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.addDroneListener(this);
            final Drone drone = activity.getDrone();
            // A host that already has a Drone attaches it here, so a fragment started after the
            // Drone exists still gets onDroneAttached.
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
        // Called without any event from the host, so each stop ends with onDroneDetached when a
        // drone was attached.
        onDroneUnavailable();
    }

    @Override
    public void onDroneAvailable(Drone drone) {
        // Calls while attached are ignored, including one with a different Drone, until an
        // unavailable call clears the field.
        if (attachedDrone == null) {
            attachedDrone = drone;
            onDroneAttached(drone);
        }
    }

    @Override
    public void onDroneUnavailable() {
        if (attachedDrone != null) {
            attachedDrone = null;
            onDroneDetached();
        }
    }

    protected void onDroneAttached(Drone drone) {
    }

    protected void onDroneDetached() {
    }

    private BaseActivity getBaseActivity() {
        final FragmentActivity activity = getActivity();
        return activity instanceof BaseActivity ? (BaseActivity) activity : null;
    }

    /**
     * Casts without checking, so it needs an attached activity whose application is a SoloApp.
     */
    public SoloApp getApplication() {
        return (SoloApp) getActivity().getApplication();
    }

    public LocalBroadcastManager getBroadcastManager() {
        return LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
    }

    public Drone getDrone() {
        final BaseActivity activity = getBaseActivity();
        return activity == null ? null : activity.getDrone();
    }

    public boolean isLinkConnected() {
        final BaseActivity activity = getBaseActivity();
        return activity != null && activity.isLinkConnected();
    }

    public boolean isArtooWifiConnected() {
        final BaseActivity activity = getBaseActivity();
        return activity != null && activity.isArtooWifiConnected();
    }

    public SoloState getSoloState() {
        final BaseActivity activity = getBaseActivity();
        return activity == null ? null : activity.getSoloState();
    }

    public ShotManager getShotManager() {
        final BaseActivity activity = getBaseActivity();
        return activity == null ? null : activity.getShotManager();
    }

    /**
     * The current shot type, -1 for none.
     */
    public int getCurrentShot() {
        // -1 also covers a missing host or shot manager.
        final ShotManager shotManager = getShotManager();
        return shotManager == null ? -1 : shotManager.getCurrentShot();
    }

    public ShotState getCurrentShotState() {
        final ShotManager shotManager = getShotManager();
        return shotManager == null ? null : shotManager.getCurrentShotState();
    }

    public LengthUnitProvider getLengthUnitProvider() {
        final Context context = getContext();
        return context == null ? null : UnitManager.getUnitSystem(context).getLengthUnitProvider();
    }

    /**
     * Plays a raw sound resource; -1 plays nothing.
     */
    protected void playSound(int soundResId) {
        final Context context = getContext();
        // -1 means no sound; a null context means the fragment has no host.
        if (soundResId == -1 || context == null)
            return;

        final MediaPlayer player;
        // create can throw or return null for a resource it cannot load; both cases end quietly,
        // and the exception is logged.
        try {
            player = MediaPlayer.create(context, soundResId);
        } catch (RuntimeException e) {
            Timber.w(e, "Unable to play sound %d", soundResId);
            return;
        }
        if (player == null)
            return;

        // Released on completion, so callers hold no reference to the player.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
