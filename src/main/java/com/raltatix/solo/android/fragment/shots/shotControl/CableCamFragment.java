/*
 * Drives the on-screen controls for a cable-cam shot from broadcasts about the shot's state. The
 * receiver maps each action to a view update: waypoint prompts while points are recorded, a
 * progress bar with waypoint dots and back, pause and forward buttons once the cable is ready, and
 * a time readout when settings change. startShot rebuilds the same views from the current
 * CableCamState, so the screen matches a shot that was already running. A delayed task switches
 * from a "point set" message back to the A/B prompt, and stopShot clears it. Views are bound in
 * onViewCreated; handlers that run before that would touch null fields.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.shots.ShotControlFragment;
import com.raltatix.solo.android.fragment.shots.settings.CableCamSettings;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.widget.IntervalSeekBar;

import timber.log.Timber;

public class CableCamFragment extends ShotUIFragment {
    private static final int SHOT_TYPE = 6;
    /**
     * Delay in milliseconds before a "point set" confirmation is replaced by the A/B prompt.
     */
    private static final long TRANSITION_TIMEOUT = 1500L;
    /**
     * uPos values within these margins of 0 and 1 count as the ends of the cable when deciding
     * which direction buttons to disable.
     */
    private static final float LOWER_UPOS_THRESHOLD = 0.001f;
    private static final float UPPER_UPOS_THRESHOLD = 0.999f;
    /**
     * Shared by every instance of this fragment, so the delayed prompt and its removal go through
     * one queue.
     */
    private static final Handler handler = new Handler();
    private static final IntentFilter filter = new IntentFilter();
    static {
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_STARTED");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_ENDED");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_STATUS");
        filter.addAction("com.raltatix.solo.android.action.CABLE_READY_TO_START");
        filter.addAction("com.raltatix.solo.android.action.ATTACHING_SPLINE");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_PLAY");
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_SETTINGS_UPDATED");
    }

    private View startView;
    private TextView startText;
    private View endView;
    private View controlLayout;
    private ImageView shotBackButton;
    private ImageView shotForwardButton;
    private ImageView shotPauseButton;
    private IntervalSeekBar shotSeekBar;
    private TextView timeText;

    /**
     * Posted after a waypoint is set; it runs after the delay, so it checks that the fragment is
     * still attached before touching views.
     */
    private final Runnable showNextPosition = new Runnable() {
        @Override
        public void run() {
            if (isAdded())
                showAandBText();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getCurrentShotState();
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.CABLE_CAM_STARTED":
                    startShot();
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_WAYPOINT_SET":
                    Timber.i("Setting waypoint");
                    // Index 0 means the first point, which gets its own confirmation text; any
                    // other index, including the default of -1, shows the generic text.
                    int wpNum = intent.getIntExtra("extra_cable_cam_waypoint_index", -1);
                    int setWp;
                    if (wpNum == 0)
                        setWp = R.string.start_point_set_text;
                    else
                        setWp = R.string.point_set_text;

                    displayInstructions(setWp, 0, R.raw.spot_lock);
                    // The confirmation shows for the timeout, then showNextPosition puts the A/B
                    // prompt back unless a play or ready-to-start broadcast removes it first.
                    handler.postDelayed(showNextPosition, TRANSITION_TIMEOUT);
                    shotSetupComplete();
                break;

                case "com.raltatix.solo.android.action.CABLE_CAM_STATUS":
                    int status = intent.getIntExtra("extra_cable_cam_status", -1);
                    float uPos = intent.getFloatExtra("extra_cable_cam_uPos", 0);
                    // Status and position arrive together, so the buttons, the progress bar and
                    // the enabled state are refreshed from the same update.
                    showControlView(status);
                    updateSeekBarLocation(uPos);
                    updateEnabledControls(status, uPos);
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_ENDED":
                    stopShot();
                    break;

                case "com.raltatix.solo.android.action.CABLE_READY_TO_START":
                    cableReadyToStart();
                    break;

                case "com.raltatix.solo.android.action.ATTACHING_SPLINE":
                    splineAttaching();
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_PLAY":
                    // Cancels the pending A/B prompt so it cannot overwrite the "cable set"
                    // message once the shot is playing.
                    handler.removeCallbacks(showNextPosition);
                    shotSetupComplete();
                    displayInstructions(R.string.cable_cam_set, 0, R.raw.spot_lock);
                    break;

                case "com.raltatix.solo.android.action.CABLE_CAM_SETTINGS_UPDATED":
                    updateCableTimeDisplay();
                    break;
            }
        }
    };

    @Override
    public int getShotType() {
        return SHOT_TYPE;
    }

    @Override
    protected void startShot() {
        super.startShot();

        // The instanceof test below also rejects a null state, so nothing is shown when no
        // cable-cam shot is current.
        ShotState currentState = getCurrentShotState();
        if (!(currentState instanceof CableCamState)) {
            return;
        }

        if (currentState.isActive()) {
            // Play state 0 shows the "headed to start" text, 1 brings up the controls, and any
            // other value shows the "cable set" text and draws the waypoint dots.
            switch (((CableCamState) currentState).getPlayState()) {
                case 0:
                    splineAttaching();
                    break;
                case 1:
                    cableReadyToStart();
                    break;
                default:
                    displayInstructions(R.string.cable_cam_set, 0, R.raw.spot_lock);
                    updateNumWpOnSeek();
                    break;
            }
        } else if (currentState.getWaypoints().length > 0){
            showAandBText();
        } else {
            //Start a mission!
            startText.setText(R.string.mpcc_start_text);
            startText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a_button, 0, 0, 0);
            startView.setVisibility(View.VISIBLE);
            endView.setVisibility(View.GONE);
        }

        // Settings are only offered when the shot reports a positive maximum time; this relies on
        // the parent fragment being a ShotControlFragment.
        if (((CableCamState) currentState).getMaxTime() > 0) {
            ((ShotControlFragment) getParentFragment()).setSettingsVisible();
        }
    }

    @Override
    protected void stopShot() {
        super.stopShot();
        // A null token removes every callback and message on the shared handler, including a
        // pending showNextPosition.
        handler.removeCallbacksAndMessages(null);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cable_cam, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        startView = view.findViewById(R.id.point_a_view);
        startText = (TextView) view.findViewById(R.id.point_a_text);
        endView = view.findViewById(R.id.point_b_view);
        controlLayout = view.findViewById(R.id.control_layout);
        shotBackButton = (ImageView) view.findViewById(R.id.shot_vehicle_progress_back);
        shotForwardButton = (ImageView) view.findViewById(R.id.shot_vehicle_progress_forward);
        shotPauseButton = (ImageView) view.findViewById(R.id.shot_vehicle_pause);
        shotSeekBar = (IntervalSeekBar) view.findViewById(R.id.shot_vehicle_progress);
        shotSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the bar only moves through
                // updateSeekBarLocation.
                return true; //Do not allow movement of the seekbar. This is just a UI indicator.
            }
        });
        timeText = (TextView) view.findViewById(R.id.time_text);

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points can only be recorded while the shot is inactive; the start view passes
                // false and the end view passes true to recordLocation.
                CableCamState cableCamState = (CableCamState) getCurrentShotState();
                if (cableCamState != null && !cableCamState.isActive())
                    cableCamState.recordLocation(false);
            }
        });

        endView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CableCamState cableCamState = (CableCamState) getCurrentShotState();
                if (cableCamState != null && !cableCamState.isActive())
                    cableCamState.recordLocation(true);
            }
        });

        shotBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackControlButton();
            }
        });

        shotForwardButton.setOnClickListener(new View.OnClickListener() {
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
    }

    @Override
    protected void resetViews() {
        // The view fields stay null until onViewCreated runs, so each one is checked before it is
        // cleared.
        if (startText != null) {
            startText.setText("");
            startText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        if (startView != null)
            startView.setVisibility(View.GONE);
        if (endView != null)
            endView.setVisibility(View.GONE);
    }

    /**
     * A buttonIcon of 0 shows the text with no drawable. The end view is hidden, but the start
     * view's visibility is left as it was, and the sound id goes to playSound unchanged.
     */
    public void displayInstructions(@StringRes int instructions, @DrawableRes @StringRes int buttonIcon, int sound){
        if (!isAdded()) return;

        CharSequence instructionsText = getString(instructions);
        Drawable button = (buttonIcon == 0) ? null : getResources().getDrawable(buttonIcon);
        startText.setText(instructionsText);
        startText.setCompoundDrawablesWithIntrinsicBounds(button, null, null, null);
        endView.setVisibility(View.GONE);

        playSound(sound);
    }
    /**
     * Starts at 1, so before waypoints are loaded a uPos of 0.4 gives progress (int) 0.4 = 0;
     * updateNumWpOnSeek raises it to 10000.
     */
    private int seekBarScale = 1;

    /**
     * Hides both point views and shows the controls with exactly one button activated; any status
     * other than 3 or 4, such as 2 (pause), activates pause.
     */
    public void showControlView(int status) {
        startView.setVisibility(View.GONE);
        endView.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);

        switch(status) {
            case 4: // moving backward
                shotBackButton.setActivated(true);
                shotPauseButton.setActivated(false);
                shotForwardButton.setActivated(false);
                break;
            case 3: // moving forward
                shotBackButton.setActivated(false);
                shotPauseButton.setActivated(false);
                shotForwardButton.setActivated(true);
                break;
            default:
                shotBackButton.setActivated(false);
                shotPauseButton.setActivated(true);
                shotForwardButton.setActivated(false);
                break;
        }
    }

    private void handleBackControlButton(){
        ShotState currentState = getShotManager().getCurrentShotState();
        if (currentState != null) {
            Timber.d("Setting shot state to MOVING_BACKWARD.");
            // The button only sends the requested state; the activated look changes when the next
            // status broadcast reaches showControlView.
            currentState.setActiveState(4);
        }
    }

    private void handleForwardControlButton(){
        ShotState currentState = getCurrentShotState();
        if (currentState != null) {
            Timber.d("Setting shot state to MOVING_FORWARD.");
            currentState.setActiveState(3);
        }
    }

    private void handlePauseControlButton(){
        ShotState currentState = getShotManager().getCurrentShotState();
        if (currentState != null) {
            Timber.d("Setting shot state to PAUSE.");
            currentState.setActiveState(2);
        }
    }

    private void updateNumWpOnSeek(){
        ShotState currentState = getCurrentShotState();
        if (currentState != null) {
            CableCamState cableCamState = (CableCamState) currentState;
            // Each waypoint's uPos in 0..1 becomes a dot on the 0..10000 bar; for example, 0.5
            // maps to 5000. With no waypoints, the scale and dots stay as they were.
            CableCamState.SeekWp[] waypoints = cableCamState.getWaypoints();
            if (waypoints != null && waypoints.length != 0) {

                seekBarScale = 10000;
                shotSeekBar.setMax(seekBarScale);

                int[] dots = new int[waypoints.length];
                for (int i = 0; i < dots.length; i++) {
                    dots[i] = (int) (waypoints[i].getUPos() * seekBarScale);
                }

                shotSeekBar.setDots(dots);
            }
        }
    }

    private void updateEnabledControls(int status, float uPos){
        // Both buttons are enabled first so that a button disabled at one end recovers once the
        // vehicle moves away from it.
        shotBackButton.setEnabled(true);
        shotForwardButton.setEnabled(true);  // Set both enabled/disabled at start.

        // Buttons are only disabled while paused (status 2). For example, a uPos of 0.0005
        // disables back and 0.9995 disables forward. A moving vehicle keeps both enabled.
        if (status == 2) {
            if (uPos <= LOWER_UPOS_THRESHOLD) {
                shotBackButton.setEnabled(false);
            } else if (uPos >= UPPER_UPOS_THRESHOLD) {
                shotForwardButton.setEnabled(false);  // Enable/disable button based on position.
            }
        }
    }

    private void updateSeekBarLocation(float uPos) {
        shotSeekBar.setProgress((int) (seekBarScale * uPos));  // Convert from 0->1 to scale based on seekbar scale.
    }

    private void splineAttaching(){
        // No button icon is shown, and -1 is passed on as the sound id.
        displayInstructions(R.string.headed_to_start, 0, -1);
    }

    private void cableReadyToStart(){
        // Removes a pending A/B prompt so it cannot cover the controls shown next. The controls
        // start in the paused layout, status 2.
        handler.removeCallbacks(showNextPosition);
        showControlView(2);
        updateCableTimeDisplay();
        updateNumWpOnSeek();
    }

    private void updateCableTimeDisplay() {
        ShotState currentState = getCurrentShotState();
        // The instanceof test also covers a null state; the desired time in seconds is formatted
        // by CableCamSettings.
        if (timeText != null && currentState instanceof CableCamState) {
            float desiredTimeS = ((CableCamState) currentState).getDesiredTime();
            timeText.setText(CableCamSettings.getTimeFormat(desiredTimeS));
        }
    }

    private void showAandBText() {
        // Shows both point views so either end can be recorded, with the same button icon used for
        // the first-point prompt.
        startText.setText(R.string.mpcc_add_point_text);
        startText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a_button, 0, 0, 0);
        startView.setVisibility(View.VISIBLE);
        endView.setVisibility(View.VISIBLE);
    }
}
