/*
 * Base for scripted shots that share one layout: an instruction banner, back, pause and forward
 * buttons, and a read-only progress bar from 0 to 100. Subclasses drive it from their own
 * broadcasts. displayInstructions shows a prompt, showControlView swaps the banner for the
 * controls and lights the button that matches the shot's state, and updateVehicleProgress moves
 * the bar and disables the button at whichever end is reached. Button presses write state codes 4,
 * 3 and 2 to the current ShotState. The view fields are set in onViewCreated, so every method
 * except resetViews needs the view to exist.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.service.sololink.shot.ShotManager;
import com.raltatix.solo.android.service.sololink.shot.ShotState;

import timber.log.Timber;

/**
 * Scripted ShotFragment, implementing most of the behavior utilized by scripted shots.
 */
public abstract class ScriptedShotFragment extends ShotUIFragment {

    /**
     * Bounds of the progress scale. The seek bar maximum is set to the upper bound, and every
     * value written by updateVehicleProgress is clamped into this range.
     */
    protected static final int PROGRESS_MAX_VALUE = 100;
    protected static final int PROGRESS_MIN_VALUE = 0;

    /**
     * Protected so that subclasses can switch between the instruction banner and the control row,
     * as SelfieFragment does when the shot starts.
     */
    protected View selectInstructions;
    protected View controlLayout;

    private ImageView shotBackButton;
    private ImageView shotForwardButton;
    private ImageView shotPauseButton;
    private SeekBar shotProgress;
    private TextView instructionText;

    private int shotType;

    ScriptedShotFragment(int optShotType) {
        shotType = optShotType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_shot, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectInstructions = view.findViewById(R.id.select_instruction_view);
        controlLayout = view.findViewById(R.id.control_layout);

        shotBackButton = (ImageView) view.findViewById(R.id.shot_vehicle_progress_back);
        shotBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackControlButton();
            }
        });

        shotForwardButton = (ImageView) view.findViewById(R.id.shot_vehicle_progress_forward);
        shotForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleForwardControlButton();
            }
        });

        shotPauseButton = (ImageView) view.findViewById(R.id.shot_vehicle_pause);
        shotPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePauseButton();
            }
        });

        instructionText = (TextView) view.findViewById(R.id.instruction_text);

        shotProgress = (SeekBar) view.findViewById(R.id.shot_vehicle_progress);
        shotProgress.setMax(PROGRESS_MAX_VALUE);
        // Consuming every touch keeps the bar display-only, so its position comes only from
        // updateVehicleProgress or resetViews.
        shotProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Don't allow the user to modify the vehicle progress.
                return true;
            }
        });
    }

    @Override
    protected void resetViews() {
        // The null checks let this run before onViewCreated. Back and forward end up enabled and
        // unhighlighted, the pause highlight is left alone, and both the banner and the control
        // row are hidden.
        if (shotProgress != null) {
            shotProgress.setProgress(PROGRESS_MIN_VALUE);
        }

        if (shotBackButton != null) {
            shotBackButton.setEnabled(true);
            shotBackButton.setActivated(false);
        }

        if (shotForwardButton != null) {
            shotForwardButton.setEnabled(true);
            shotForwardButton.setActivated(false);
        }

        if (instructionText != null) {
            instructionText.setText("");
            instructionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        if (selectInstructions != null) {
            selectInstructions.setVisibility(View.GONE);
        }

        if (controlLayout != null) {
            controlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Update vehicle progress bar.
     *
     * @param progressValue Value to write to the progress bar
     */
    public void updateVehicleProgress(int progressValue) {
        // Clamping comes first, so input such as 130 or -5 is drawn as 100 or 0 and still reaches
        // the end-of-range handling below.
        progressValue = Math.max(PROGRESS_MIN_VALUE, Math.min(PROGRESS_MAX_VALUE, progressValue));
        shotProgress.setProgress(progressValue);

        // Both buttons are re-enabled on every update, so moving away from an end restores the
        // button that end had disabled. At 100 forward is disabled and unhighlighted, at 0 back
        // is, and in between both stay enabled.
        shotForwardButton.setEnabled(true);
        shotBackButton.setEnabled(true);

        if (progressValue >= PROGRESS_MAX_VALUE) {
            shotForwardButton.setActivated(false);
            shotForwardButton.setEnabled(false);
        } else if (progressValue <= PROGRESS_MIN_VALUE) {
            shotBackButton.setActivated(false);
            shotBackButton.setEnabled(false);
        }
    }

    /**
     * Allow control of the shot execution (forward, backward, pause).
     * @param shotState ShotState representing the current step in the shot execution.
     */
    public void showControlView(int shotState) {
        selectInstructions.setVisibility(View.GONE);
        controlLayout.setVisibility(View.VISIBLE);

        // State 4 (moving backward) lights back, 3 (moving forward) lights forward, and every
        // other value lights pause, so exactly one button is highlighted.
        switch (shotState) {
            case 4:
                shotBackButton.setActivated(true);
                shotPauseButton.setActivated(false);
                shotForwardButton.setActivated(false);
                break;

            case 3:
                shotBackButton.setActivated(false);
                shotPauseButton.setActivated(false);
                shotForwardButton.setActivated(true);
                break;

            default:
                shotBackButton.setActivated(false);
                shotForwardButton.setActivated(false);
                shotPauseButton.setActivated(true);
        }
    }

    /**
     * This method is triggered when the back control button is pressed.
     */
    private void handleBackControlButton() {
        ShotManager shotManager = getShotManager();
        ShotState currentShot = shotManager.getCurrentShotState();
        // Writes 4, the code that showControlView maps to the back button. Nothing happens when
        // there is no current shot.
        if (currentShot != null) {
            Timber.d("Setting shot state to MOVING_BACKWARD.");
            currentShot.setActiveState(4);
        }
    }

    /**
        This method is triggered when the forward control button is pressed.
     */
    protected void handleForwardControlButton() {
        // Protected so that a subclass can do work before moving forward; SelfieFragment builds
        // its waypoints first and then calls this.
        ShotState currentShot = getCurrentShotState();
        if (currentShot != null) {
            Timber.d("Setting shot state to MOVING_FORWARD.");
            currentShot.setActiveState(3);
        }
    }

    /**
     * This method is triggered when the pause button is pressed.
     */
    protected void handlePauseButton() {
        ShotState currentShot = getCurrentShotState();
        if (currentShot != null) {
            Timber.d("Setting shot state to PAUSE.");
            currentShot.setActiveState(2);
        }
    }

    /**
     * Displays the shot instructions, optionally playing the given sound.
     *
     * @param instructionsTextId String resource id
     * @param buttonIconId Button icon resource Id.
     * @param soundId Sound resource id.
     */
    public void displayInstructions(@StringRes int instructionsTextId, @DrawableRes @StringRes int buttonIconId,
                                    int soundId) {
        // getString and getResources need the fragment to be attached, so a call that arrives
        // while it is detached is dropped, sound included.
        if(!isAdded())
            return;

        selectInstructions.setVisibility(View.VISIBLE);

        final String instruction = getString(instructionsTextId);
        // An icon id of 0 clears the left drawable instead of looking up a resource.
        Drawable buttonIcon = buttonIconId == 0 ? null : getResources().getDrawable(buttonIconId);
        instructionText.setText(instruction);
        instructionText.setCompoundDrawablesWithIntrinsicBounds(buttonIcon, null, null, null);

        playSound(soundId);
    }

    /**
     * Returns true only when a shot manager, a current shot and a drone all exist, the link is
     * connected, the shot is an instance of stateClass, and the drone's GPS fix is valid. The GPS
     * check still runs after a class mismatch, but by then the result is already false.
     */
    protected boolean validateGps(Class stateClass) {
        boolean result = true;
        ShotManager shotManager = getShotManager();
        if (shotManager != null) {
            ShotState currentShot = shotManager.getCurrentShotState();
            if (currentShot != null) {
                Drone drone = getDrone();
                if ((drone != null) && isLinkConnected()) {
                    if (!stateClass.isInstance(currentShot))
                        result = false;

                    // Check that the gps position is valid.
                    Gps droneGps = drone.getAttribute("com.raltatix.services.android.lib.attribute.GPS");
                    if (!droneGps.isValid())
                        result = false;
                } else
                    result = false;
            } else
                result = false;
        } else
            result = false;

        return result;
    }

    /**
     * Places the vehicle on the straight first-to-last segment using three 3D distances, and the
     * cast truncates the result (29.9 becomes 29). With a 100 m segment, 30 m from first and 70 m
     * from last gives 30. A point 120 m from first and 20 m from last is past the end and gives
     * 100. A point 20 m from first and 120 m from last is before the start and stays 0. A
     * zero-length segment always gives 0.
     */
    protected static int computeVehicleProgress(LatLongAlt vehicleCoordinate, LatLongAlt firstCoordinate,
                                                LatLongAlt lastCoordinate) {
        int resultProgress = PROGRESS_MIN_VALUE;

        double totalCableDistance = MathUtils.getDistance3D(firstCoordinate, lastCoordinate);
        double vehicleDistance = MathUtils.getDistance3D(firstCoordinate, vehicleCoordinate);
        double remainingVehicleDistance = MathUtils.getDistance3D(vehicleCoordinate, lastCoordinate);
        if (totalCableDistance != 0.0) {
            // The equality case also accepts points that are equally far from both ends but off
            // the segment, where the ratio can go above 100. For example, when both distances are
            // twice the segment length the result is 200. updateVehicleProgress clamps such
            // values.
            if ((vehicleDistance <= totalCableDistance && remainingVehicleDistance <= totalCableDistance)
                    || (vehicleDistance == remainingVehicleDistance)) {
                resultProgress = (int) ((vehicleDistance * 100.0) / totalCableDistance);
            } else if (!(vehicleDistance < remainingVehicleDistance)) {
                // Vehicle is past the end of the cable.
                resultProgress = PROGRESS_MAX_VALUE;
            }
        }
        return resultProgress;
    }

    @Override
    public int getShotType() {
        return shotType;
    }
}
