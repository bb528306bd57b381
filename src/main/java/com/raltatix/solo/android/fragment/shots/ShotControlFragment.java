/*
 * Shows the controls for the drone's active shot and hosts one child fragment that matches the
 * current shot type. Shot type changes come in two ways: onDroneAttached reads the current shot,
 * and a local broadcast receiver listens between onStart and onStop. Both paths go through
 * startShotFragment, which swaps the child fragment, sets whether the panel and settings button
 * are visible, and closes the settings drawer. The exit button, and finishing the activity, set
 * the shot manager to no active shot. The settings button passes the current shot type to the
 * drawer contract that the host activity supplies.
 */
package com.raltatix.solo.android.fragment.shots;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.fragment.shots.settings.ShotSettingsDrawer;
import com.raltatix.solo.android.fragment.shots.shotControl.CableCamFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.FollowFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.OrbitFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.PanoShotFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.SelfieFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.ShotUIFragment;
import com.raltatix.solo.android.fragment.shots.shotControl.ZiplineShotFragment;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;

public class ShotControlFragment extends BaseFragment {

    private RelativeLayout shotControlView;
    private TextView shotSettingsButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement both interfaces, or attaching fails at once with
        // IllegalStateException; only the settings drawer contract is kept.
        if (!(activity instanceof ShotControlListener)) {
            throw new IllegalStateException("Parent activity must implement " + ShotControlListener.class.getSimpleName());

        } else if (!(activity instanceof ShotSettingsDrawer.Contract)) {
            throw new IllegalStateException("Parent activity must implement " + ShotSettingsDrawer.Contract.class.getSimpleName());
        }

        contract = (ShotSettingsDrawer.Contract) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the contract cleared, showSettings and hideSettings do nothing after detach.
        contract = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_shot_control, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // startShotFragment changes this panel's visibility, so the field must be set before that
        // method runs.
        shotControlView = (RelativeLayout) view.findViewById(R.id.shot_setup_view);

        TextView exitShotButton = (TextView) view.findViewById(R.id.shot_exit_button);
        exitShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitShot();
            }
        });

        shotSettingsButton = (TextView) view.findViewById(R.id.shot_control_preferences);
        shotSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a shot manager; otherwise the drawer opens for whatever
                // shot is current when the button is tapped.
                final ShotManager shotManager = getShotManager();
                if (shotManager != null) {
                    final int shotType = shotManager.getCurrentShot();
                    showSettings(shotType);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so broadcasts reach this fragment only while
        // it is started.
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen for good also ends the active shot on the shot manager; a screen that
        // only goes to the background, turns off or rotates keeps it.
        getBroadcastManager().unregisterReceiver(receiver);
        if (getActivity().isFinishing())
            exitShot();
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Uses the same path as the shot type broadcast, so the UI matches the shot that is
        // current when the drone attaches.
        startShotFragment(getCurrentShot());
    }

    /**
     * Set in onAttach and cleared in onDetach; both methods that use it check it for null first.
     */
    private ShotSettingsDrawer.Contract contract;

    private void exitShot() {
        final ShotManager shotManager = getShotManager();
        if (shotManager != null) {
            // -1 means no active shot
            shotManager.setCurrentShot(-1);
        }
    }

    private void startShotFragment(int shotType) {
        final FragmentManager fm = getChildFragmentManager();
        // The cast assumes that any fragment in the container is a ShotUIFragment.
        final ShotUIFragment currFrag = (ShotUIFragment) fm.findFragmentById(R.id.shot_fragment_container);
        // The child is only replaced when the type changes. For example, if Orbit (type 1) is
        // showing, a second update for 1 runs no transaction and keeps its state, while an update
        // for 5 puts in a new FollowFragment.
        if (currFrag == null || currFrag.getShotType() != shotType) {
            Fragment shotFragment = getShotFragment(shotType);

            if (shotFragment != null) {
                fm.beginTransaction()
                        .replace(R.id.shot_fragment_container, shotFragment)
                        .commitAllowingStateLoss();
            } else if (currFrag != null) {
                fm.beginTransaction()
                        .remove(currFrag)
                        .commitAllowingStateLoss();
            }
        }

        if (shotType == -1) {
            // INVISIBLE hides the panel but keeps the space it takes in the layout.
            shotControlView.setVisibility(View.INVISIBLE);
        } else {
            shotControlView.setVisibility(View.VISIBLE);
            // Cable cam keeps its settings hidden until the spline durations arrive
            if(shotType == 6) {
                shotSettingsButton.setVisibility(View.GONE);
            } else {
                shotSettingsButton.setVisibility(View.VISIBLE);
            }
        }

        // Every call closes the settings drawer, even when the shot type has not changed.
        hideSettings();
    }

    /**
     * Returns a new fragment on each call. Types without a case, such as -1, 2 or 4, return null.
     */
    private static Fragment getShotFragment(int shotType) {
        Fragment shotFragment = null;
        switch (shotType) {
            case 6:
                shotFragment = new CableCamFragment();
                break;

            case 5:
                shotFragment = new FollowFragment();
                break;

            case 1:
                shotFragment = new OrbitFragment();
                break;

            case 7:
                shotFragment = new PanoShotFragment();
                break;

            case 0:
                shotFragment = new SelfieFragment();
                break;

            case 3:
                shotFragment = new ZiplineShotFragment();
                break;
        }
        return shotFragment;
    }

    private void showSettings(int currentShotType) {
        if (contract != null) {
            final Bundle bundle = new Bundle();
            // The bundle key matches the extra name that the shot type broadcast carries.
            bundle.putInt("extra_shot_type", currentShotType);
            contract.showSettings(bundle);
        }
    }

    private void hideSettings() {
        if (contract != null) {
            contract.hideSettings();
        }
    }

    //===========================================================
    //Broadcast receiver
    //===========================================================

    private static final IntentFilter filter = new IntentFilter();
    static {
        // The filter is static, so every instance registers for the same two actions.
        filter.addAction("com.raltatix.solo.android.action.SHOT_TYPE_UPDATE");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_SPLINE_DURATIONS_RECEIVED");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            switch (action) {
                case "com.raltatix.solo.android.action.SHOT_TYPE_UPDATE":
                    // If the extra is missing, the type is -1, which hides the panel and removes
                    // the child fragment.
                    final int shotType = intent.getIntExtra("extra_shot_type", -1);
                    startShotFragment(shotType);
                    break;
                case "com.raltatix.solo.android.action.CABLE_CAM_SPLINE_DURATIONS_RECEIVED":
                    // Brings back the settings button that startShotFragment hid for type 6.
                    setSettingsVisible();
                    break;

            }
        }
    };

    /**
     * This does not check the shot type, so the button shows whatever shot is active.
     */
    public void setSettingsVisible(){
        shotSettingsButton.setVisibility(View.VISIBLE);
    }
}
