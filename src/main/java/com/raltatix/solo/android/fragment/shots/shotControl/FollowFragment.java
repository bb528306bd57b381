/*
 * Drives the on-screen controls for the Follow shot (shot type 5). It listens for follow
 * broadcasts and follow-state attribute events, switches between an alert bar and a control bar,
 * and maps the left, right and pause buttons onto ShotState active states. startShot binds the
 * current FollowShotState, picks the look-at or resumed layout, copies its state onto the buttons
 * and starts following. A FOLLOW_STOP event shows an aborting alert and queues cancelFollowMeTask
 * four seconds later, while stopShot drops anything still queued. The preference dialog and
 * FREE_LOOK_TOGGLED broadcasts both lead to relabelling the preference button, and the direction
 * buttons are shown only for the orbit preference.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloFollowOptionsV2;
import com.raltatix.services.android.lib.gcs.follow.FollowState;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.FollowPrefDialog;
import com.raltatix.solo.android.fragment.dialogs.YesNoDialog;
import com.raltatix.solo.android.service.sololink.shot.FollowShotState;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.Utils;

import timber.log.Timber;

public class FollowFragment extends ShotUIFragment {
    /**
     * Shared by all instances and filled once by the static block. It is returned from getFilter
     * together with receiver, and each action added here needs a matching case in onReceive,
     * because the switch there has no default and silently ignores anything else.
     */
    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.solo.android.action.FOLLOW_STARTED");
        filter.addAction("com.raltatix.solo.android.action.FOLLOW_STATUS");
        filter.addAction("com.raltatix.solo.android.action.FOLLOW_ENDED");
        filter.addAction("com.raltatix.solo.android.action.FOLLOW_LOOK_AT");

        filter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_UPDATE");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.FOLLOW_STOP");

        filter.addAction("com.raltatix.solo.android.actionFREE_LOOK_TOGGLED");
    }

    private static final String FREE_LOOK_WARNING_DIALOG_TAG = "Free Look Warning";

    /**
     * Set in startShot from the current shot state and cleared in resetViews. The FOLLOW_UPDATE
     * case in the receiver declares a local of the same name that shadows this field.
     */
    private FollowShotState followState;
    private View alertBar;
    private View alertColor;
    private TextView alertMsg;
    private TextView alertSubMsg;
    private View controlBar;
    private View controlButtonView;
    private ImageView shotFollowOrbitLeft;
    private ImageView shotFollowOrbitRight;
    private ImageView shotPauseButton;
    private TextView preferenceButton;

    /**
     * Only cancelFollowMeTask is ever posted to it in this class, and stopShot clears its whole
     * queue.
     */
    private final Handler handler = new Handler();

    /**
     * Posted by onFollowStopped with a 4000 ms delay. It re-checks the shot manager and current
     * shot when it runs, so it does nothing if the current shot is no longer Follow; otherwise
     * setting -1 clears the current shot.
     */
    private final Runnable cancelFollowMeTask = new Runnable() {
        @Override
        public void run() {
            final ShotManager shotManager = getShotManager();
            // 5 is the Follow shot type
            if (shotManager == null || getCurrentShot() != 5)
                return;

            shotManager.setCurrentShot(-1);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_follow, container, false);
    }

    /**
     * The views bound here are used without null checks by the listeners, the receiver and
     * resetViews, so those paths rely on this method having run first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        alertBar = view.findViewById(R.id.alert_bar);
        alertMsg = (TextView) view.findViewById(R.id.alert_text_message);
        alertSubMsg = (TextView) view.findViewById(R.id.alert_sub_message);
        alertColor = view.findViewById(R.id.alert_color);

        controlBar = view.findViewById(R.id.follow_control_bar);
        controlButtonView = view.findViewById(R.id.control_button_view);
        preferenceButton = (TextView) view.findViewById(R.id.follow_preference_button);
        shotFollowOrbitRight = (ImageView) view.findViewById(R.id.shot_vehicle_follow_right);
        shotFollowOrbitLeft = (ImageView) view.findViewById(R.id.shot_vehicle_follow_left);
        shotPauseButton = (ImageView) view.findViewById(R.id.shot_vehicle_pause);

        shotFollowOrbitLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackControlButton();
            }
        });

        shotFollowOrbitRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleForwardControlButton();
            }
        });

        shotPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePauseControlButton();
            }
        });

        // Opens the preference dialog. On dismiss only free look (1) triggers the free-look
        // warning; every other preference value does nothing here.
        preferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FollowPrefDialog dialogFragment = new FollowPrefDialog();
                dialogFragment.setOnDismissListener(new FollowPrefDialog.OnDismissListener() {
                    @Override
                    public void onDismiss(@SoloFollowOptionsV2.FollowPreference int followPreference) {
                        switch (followPreference) {
                            case 1: // free look
                                showWarningDialog();
                                break;
                        }
                    }
                });

                Utils.showDialog(dialogFragment, getChildFragmentManager(), "Follow Preference", true);
            }
        });
    }

    /**
     * With value true, the control bar is hidden and the alert is filled by priority. Priority 3
     * shows GPS unavailable with an aborting sub-message, the high-warning colour and the alert
     * sound. Priority 2 shows inaccurate GPS with an empty sub-message, the medium colour and the
     * gps_lost sound. Any other priority shows the bar with whatever text it last held. With value
     * false, priority is ignored and the control bar returns.
     */
    private void enableAlertBar(boolean value, int priority) {
        if (value) {
            controlBar.setVisibility(View.GONE);

            switch (priority) {
                case 3:
                    alertMsg.setText(R.string.alert_follow_unavailable_gps_location);
                    alertSubMsg.setText(R.string.alert_follow_aborting);
                    alertColor.setBackgroundResource(R.color.high_warning_color);
                    playSound(R.raw.alert_message);
                    break;

                case 2:
                    alertMsg.setText(R.string.alert_follow_inaccurate_gps_location);
                    alertSubMsg.setText("");
                    alertColor.setBackgroundResource(R.color.medium_warning_color);
                    playSound(R.raw.gps_lost);
                    break;
            }

            alertBar.setVisibility(View.VISIBLE);
        } else {
            alertBar.setVisibility(View.GONE);
            controlBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void resetViews() {
        preferenceButton.setText(getString(R.string.follow_mode, getString(R.string.pause_label),
                getString(R.string.shot_control_look_at_me)));
        shotFollowOrbitLeft.setActivated(false);
        shotFollowOrbitRight.setActivated(false);
        shotPauseButton.setActivated(true);

        controlButtonView.setVisibility(View.GONE);

        followState = null;

        Timber.i("Resetting Follow Me UX handler.");
    }

    /**
     * Acts only while Follow is the current shot. Removing the task before posting keeps a single
     * pending cancel, so repeated FOLLOW_STOP events restart the countdown instead of stacking.
     * For example, stops at 0 s and 3 s give one cancel at 7 s.
     */
    private void onFollowStopped() {
        final ShotManager shotManager = getShotManager();
        if (shotManager != null && getCurrentShot() == 5) {
            enableAlertBar(true, 3);

            handler.removeCallbacks(cancelFollowMeTask);
            handler.postDelayed(cancelFollowMeTask, 4000L);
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

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.FOLLOW_STATUS":
                    // A missing extra gives 0, which falls to showFollowControlView's default and
                    // activates only the pause button.
                    final int shotStatus = intent.getIntExtra("extra_orbit_status", 0);
                    Timber.i("Received status update.");
                    showFollowControlView(shotStatus);
                    break;

                case "com.raltatix.solo.android.action.FOLLOW_ENDED":
                    stopShot();
                    Timber.i("Follow Me shot ended.");
                    break;

                case "com.raltatix.solo.android.action.FOLLOW_STARTED":
                    startShot();
                    break;

                case "com.raltatix.services.android.lib.attribute.event.FOLLOW_UPDATE":
                    // Attribute updates are ignored unless Follow (5) is the current shot.
                    if (getCurrentShot() != 5)
                        break;

                    final FollowState followState = getDrone().getAttribute("com.raltatix.services.android.lib.attribute.FOLLOW_STATE");
                    // State 3 raises the priority-2 inaccurate-GPS alert and state 4 restores the
                    // control bar; every other state leaves the bars as they are.
                    final int stateInfo = followState.getState();
                    if (stateInfo == 3) {
                        enableAlertBar(true, 2);
                    } else if (stateInfo == 4) {
                        enableAlertBar(false, 1);
                    }
                    break;

                case "com.raltatix.services.android.lib.attribute.event.FOLLOW_STOP":
                    onFollowStopped();
                    break;

                case "com.raltatix.solo.android.action.FOLLOW_LOOK_AT": {
                    // True switches to the paused look-at-me layout. False rebuilds the layout
                    // from the current FollowShotState's preference.
                    final boolean lookAtEnabled = intent.getBooleanExtra("extra_look_at_enabled", false);
                    if (lookAtEnabled) {
                        onShotPaused();
                    } else {
                        onShotResumed();
                    }
                    break;
                }

                case "com.raltatix.solo.android.actionFREE_LOOK_TOGGLED": {
                    // The default of -1 matches no case in updateOrbitButtons, so a missing extra
                    // leaves the label and buttons unchanged.
                    final int followPreference = intent.getIntExtra("extra_free_look_enabled", -1);
                    updateOrbitButtons(followPreference);
                    break;
                }
            }
        }
    };

    /**
     * Activates exactly one of the three buttons: 3 activates the right button, 4 the left button,
     * and any other value the pause button. These match the codes sent by
     * handleForwardControlButton and handleBackControlButton.
     */
    public void showFollowControlView(int shotStatus) {
        switch (shotStatus) {
            case 3: // moving forward
                shotFollowOrbitRight.setActivated(true);
                shotFollowOrbitLeft.setActivated(false);
                shotPauseButton.setActivated(false);
                break;

            case 4: // moving backward
                shotFollowOrbitLeft.setActivated(true);
                shotFollowOrbitRight.setActivated(false);
                shotPauseButton.setActivated(false);
                break;

            default:
                shotFollowOrbitLeft.setActivated(false);
                shotFollowOrbitRight.setActivated(false);
                shotPauseButton.setActivated(true);
                break;
        }
    }

    /**
     * Hides the direction buttons and shows the pause and look-at-me label. The same text is set
     * by resetViews.
     */
    public void onShotPaused() {
        Timber.i("Enabling Look At Me mode.");

        preferenceButton.setText(getString(R.string.follow_mode, getString(R.string.pause_label),
                getString(R.string.shot_control_look_at_me)));
        preferenceButton.setVisibility(View.VISIBLE);

        controlButtonView.setVisibility(View.GONE);
    }

    /**
     * Does nothing unless the current shot state is a FollowShotState; a null state also fails the
     * instanceof check.
     */
    public void onShotResumed() {
        Timber.i("Disabling Look At Me mode.");

        final ShotState shotState = getCurrentShotState();
        if (shotState instanceof FollowShotState) {
            final FollowShotState followShotState = (FollowShotState) shotState;
            final int followPreference = followShotState.getFollowPreference();
            updateOrbitButtons(followPreference);
        }
    }

    /**
     * The three button handlers only set the shot's active state (4, 3 or 2). They never call
     * showFollowControlView, so button activation is left to status updates.
     */
    private void handleBackControlButton() {
        final ShotState shotState = getCurrentShotState();
        if (shotState != null) {
            Timber.d("Setting shot state to MOVING_BACKWARD.");
            shotState.setActiveState(4);
        }
    }

    private void handleForwardControlButton() {
        final ShotState shotState = getCurrentShotState();
        if (shotState != null) {
            Timber.d("Setting shot state to MOVING_FORWARD.");
            shotState.setActiveState(3);
        }
    }

    private void handlePauseControlButton() {
        final ShotState shotState = getCurrentShotState();
        if (shotState != null) {
            Timber.d("Setting shot state to PAUSE.");
            shotState.setActiveState(2);
        }
    }

    @Override
    public int getShotType() {
        return 5;
    }

    @Override
    protected void startShot() {
        super.startShot();

        final ShotState shotState = getCurrentShotState();
        if (shotState != null) {
            try {
                this.followState = (FollowShotState) shotState;
                if (this.followState.isLookAtEnabled()) {
                    onShotPaused();
                } else {
                    onShotResumed();
                }

                showFollowControlView(followState.getState());

                this.followState.startFollowing();
                Timber.i("Started Follow Me shot.");
            } catch (ClassCastException e) {
                Timber.e(e, "Error starting Follow Me shot.");
            }
        }
    }

    /**
     * Relabels the button with the follow label plus the mode name, for example leash (2) gives
     * follow_mode formatted with label_follow and leash_label and hides the direction buttons.
     * Only orbit (0) shows them, and unknown values change nothing.
     */
    private void updateOrbitButtons(@SoloFollowOptionsV2.FollowPreference int followPreference) {
        String shotLabel = null;
        switch (followPreference) {
            case 1: // free look
                shotLabel = getString(R.string.free_look);
                controlButtonView.setVisibility(View.GONE);
                break;

            case 2: // leash
                shotLabel = getString(R.string.leash_label);
                controlButtonView.setVisibility(View.GONE);
                break;

            case 0: // orbit
                controlButtonView.setVisibility(View.VISIBLE);
                shotLabel = getString(R.string.label_orbit);
                break;

        }

        if (shotLabel != null) {
            preferenceButton.setText(getString(R.string.follow_mode, getString(R.string.label_follow), shotLabel));
            preferenceButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void stopShot() {
        super.stopShot();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Shown only while the preference allows it. Choosing "don't show again" (onNo) stores false
     * so later free-look choices skip the dialog; OK and dismiss leave the preference set.
     */
    private void showWarningDialog() {
        final AppPreferences appPreferences = AppPreferences.getInstance(getContext());
        if (appPreferences.shouldShowFreeLookWarning()) {
            final YesNoDialog yesNoDialog = YesNoDialog.newInstance(getString(R.string.free_look_warning_title), null, getString(R.string.ok),
                    getString(R.string.dont_show_again), R.layout.view_free_look_warning, new YesNoDialog.Listener() {

                        @Override
                        public void onYes() {
                            // Do nothing
                        }

                        @Override
                        public void onNo() {
                            appPreferences.setShowFreeLookWarning(false);
                        }

                        @Override
                        public void onDismiss() {
                            // Do nothing
                        }
                    });

            Utils.showDialog(yesNoDialog, getChildFragmentManager(), FREE_LOOK_WARNING_DIALOG_TAG, true);
        }
    }

}
