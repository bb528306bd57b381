/*
 * Drives the control pane for a zipline shot. A receiver maps four zipline broadcast actions to
 * start, stop, status update and camera-lock refresh, and the base class registers it with the
 * static filter from onStart to onStop. Tapping the instructions locks the path only while the
 * shot is inactive. The spotlock button writes the inverse of its own state to the current
 * ZiplineShotState and then mirrors what the state reports. On start, an active shot shows the
 * control view for its state, otherwise the setup instructions appear; on stop, pending handler
 * work is dropped and the shown flag is cleared.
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
import android.widget.SeekBar;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.service.sololink.shot.ZiplineShotState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fragment for controlling zipline shots
 */
public class ZiplineShotFragment extends ScriptedShotFragment {

    /**
     * Static, so all instances share it; it is built once in the static block. Its actions must
     * match the receiver's switch, because an action added only here would reach the switch and
     * match no case.
     */
    private static final IntentFilter filter;

    /**
     * Reset to false when the shot stops.
     */
    private final AtomicBoolean isControlViewShown = new AtomicBoolean(false);

    /**
     * Bound to the looper of the thread that constructs the fragment; stopShot removes everything
     * still queued on it.
     */
    private final Handler handler = new Handler();

    private ImageView spotlockToggleButton;

    static {
        filter = new IntentFilter();
        filter.addAction("com.raltatix.solo.android.action.ZIPLINE_STARTED");
        filter.addAction("com.raltatix.solo.android.action.ZIPLINE_ENDED");
        filter.addAction("com.raltatix.solo.android.action.ZIPLINE_STATUS");
        filter.addAction("com.raltatix.solo.android.action.ZIPLINE_IS_CAMERA_LOCK_CHANGED");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.ZIPLINE_STARTED":
                    startShot();
                    break;
                case "com.raltatix.solo.android.action.ZIPLINE_ENDED":
                    stopShot();
                    break;
                case "com.raltatix.solo.android.action.ZIPLINE_STATUS":
                    // If the extra is missing, the status is 0.
                    final int status = intent.getIntExtra("extra_zipline_status", 0);
                    updateZiplineStatus(status);
                    break;
                case "com.raltatix.solo.android.action.ZIPLINE_IS_CAMERA_LOCK_CHANGED":
                    handleExternalSpotLockToggle();
                    break;
            }
        }
    };

    public ZiplineShotFragment() {
        super(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zipline_shot_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SeekBar vehicleProgress = (SeekBar) view.findViewById(R.id.shot_vehicle_progress);
        // The vehicle progress bar is hidden for zipline shots.
        vehicleProgress.setVisibility(View.GONE);

        selectInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ZiplineShotState ziplineShot = (ZiplineShotState) getCurrentShotState();
                // The path can be locked only before the shot becomes active; taps with no current
                // shot state are ignored.
                if (ziplineShot == null || ziplineShot.isActive()) {
                    return;
                }

                ziplineShot.lockPath();
            }
        });

        this.spotlockToggleButton = (ImageView) view.findViewById(R.id.zipline_spotlock_toggle);
        spotlockToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSpotLockToggle();
            }
        });

        // Sets the button to the stored camera lock when the view is first created; with no shot
        // state, the button keeps its layout default.
        final ZiplineShotState ziplineShotState = (ZiplineShotState) getCurrentShotState();
        if (ziplineShotState != null) {
            spotlockToggleButton.setActivated(ziplineShotState.isCameraLock());
        }
    }

    /**
     * The new value is the inverse of the button, not of the state: an inactive button calls
     * setCameraLock(true). The button is then set from isCameraLock(), so it shows what the state
     * holds after the write.
     */
    protected void handleSpotLockToggle() {
        final ZiplineShotState ziplineShotState = (ZiplineShotState) getCurrentShotState();
        if (ziplineShotState != null) {
            ziplineShotState.setCameraLock(!spotlockToggleButton.isActivated());
            spotlockToggleButton.setActivated(ziplineShotState.isCameraLock());
        }
    }

    /**
     * Handles a camera-lock change made elsewhere: it only reads the state into the button and
     * writes nothing back.
     */
    protected void handleExternalSpotLockToggle() {
        final ZiplineShotState ziplineShotState = (ZiplineShotState) getCurrentShotState();
        if (ziplineShotState != null) {
            spotlockToggleButton.setActivated(ziplineShotState.isCameraLock());
        }
    }

    @Override
    protected void startShot() {
        // Must run, because the base sets the flag that onDroneAttached checks and notifies the
        // listener; skipping it makes onDroneAttached throw.
        super.startShot();

        final ShotState currentShot = getCurrentShotState();

        if (currentShot != null) {
            if (currentShot.isActive()) {
                // The shot's getState() value is passed on as the zipline status, just like the
                // broadcast status extra.
                updateZiplineStatus(currentShot.getState());
            }
            else {
                // For an inactive shot, the views are reset and the control layout is hidden in
                // favour of the setup instructions.
                resetViews();
                controlLayout.setVisibility(View.GONE);
                selectInstructions.setVisibility(View.VISIBLE);
                displayInstructions(R.string.zipline_setup_instructions, 0, R.raw.spot_lock);

            }
        }
    }

    @Override
    protected void stopShot() {
        super.stopShot();
        // A null token removes every pending callback and message, so nothing queued for the old
        // shot runs after it ends.
        handler.removeCallbacksAndMessages(null);
        isControlViewShown.set(false);
    }

    private void updateZiplineStatus(int status) {
        showControlView(status);
    }

    @Override
    protected BroadcastReceiver getReceiver() {
        return receiver;
    }

    @Override
    protected IntentFilter getFilter() {
        return filter;
    }
}
