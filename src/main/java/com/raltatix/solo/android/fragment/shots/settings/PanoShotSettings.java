/*
 * Edits a pano shot's yaw speed, pan angle and camera field of view with three seek bars whose
 * positions are offsets from each setting's minimum. Each bar change is saved to AppPreferences
 * first and then, when a PanoShotState is attached, pushed to that state. loadSavedSettings moves
 * the bars back to the stored values and picks which containers are shown from the state's pano
 * preference. It runs on resume, on drone attach and whenever the preference-changed broadcast
 * arrives between onStart and onStop. onDroneDetached drops the state, so later changes only reach
 * the preferences.
 */
package com.raltatix.solo.android.fragment.shots.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.service.sololink.shot.PanoShotState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.AppPreferences;

/**
 * This class controls the yaw speed, pan angle and camera fov of a pano shot
 */
public class PanoShotSettings extends BaseFragment implements ShotSettingsType {
    /**
     * Static and shared by every instance; onStart reassigns it from getFilter, which returns this
     * same object unless a subclass overrides it.
     */
    private static IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.solo.android.actionPANO_PREFERENCE_CHANGED");
    }

    private TextView yawSpeedLabel;
    private SeekBar yawSpeedSeekBar;
    private View yawSpeedContainer;

    private TextView panAngleLabel;
    private SeekBar panAngleSeekBar;
    private View panAngleContainer;

    private TextView cameraFOVLabel;
    private SeekBar cameraFOVSeekBar;

    /**
     * Null when no drone is attached or the current shot is not a pano; every listener checks for
     * this before forwarding.
     */
    private PanoShotState shotState;

    private AppPreferences appPrefs;

    /**
     * Reloads stored values and container visibility when the pano preference-changed action
     * arrives.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.actionPANO_PREFERENCE_CHANGED":
                    loadSavedSettings();
                    break;
            }
        }
    };

    public PanoShotSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pano_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before any bar gets a listener, since each listener writes to it on every
        // change.
        appPrefs = AppPreferences.getInstance(getContext());

        yawSpeedContainer = view.findViewById(R.id.yaw_speed_container);
        yawSpeedLabel = (TextView) view.findViewById(R.id.yaw_speed_setting_title);

        yawSpeedSeekBar = (SeekBar) view.findViewById(R.id.yaw_speed_seekbar);
        // Set before the listener is attached, so adjusting the range fires nothing; progress 0 to
        // 59 maps to speeds 1 to 60.
        yawSpeedSeekBar.setMax(59);
        yawSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs for programmatic moves too, so loadSavedSettings writes the same value
                // back to the preferences.
                progress = progress + 1;

                appPrefs.setPanoYawSpeed(progress);

                yawSpeedLabel.setText(getString(R.string.label_pano_yaw_speed, progress));

                if (shotState != null) {
                    // The speed is not passed to the state here; instead the state's current state
                    // is re-applied through setActiveState.
                    shotState.setActiveState(shotState.getState());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        panAngleContainer = view.findViewById(R.id.pan_angle_container);
        panAngleLabel = (TextView) view.findViewById(R.id.pan_angle_setting_title);

        panAngleSeekBar = (SeekBar) view.findViewById(R.id.pan_angle_seekbar);
        // Progress 0 to 270 covers angles from PANO_ANGLE_MIN up to PANO_ANGLE_MIN + 270.
        panAngleSeekBar.setMax(270);
        panAngleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = PanoShotState.PANO_ANGLE_MIN + progress;

                appPrefs.setPanoPanAngle(progress);

                panAngleLabel.setText(getString(R.string.label_pano_angle, progress));

                if (shotState != null) {
                    // The state takes the angle as a short.
                    shotState.setPanAngle((short) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cameraFOVLabel = (TextView) view.findViewById(R.id.camera_fov_setting_title);

        cameraFOVSeekBar = (SeekBar) view.findViewById(R.id.camera_fov_seekbar);
        // Progress 0 to 120 covers fields of view from PANO_CAMERA_FOV_MIN up to
        // PANO_CAMERA_FOV_MIN + 120.
        cameraFOVSeekBar.setMax(120);
        cameraFOVSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = PanoShotState.PANO_CAMERA_FOV_MIN + progress;

                appPrefs.setPanoCameraFov(progress);
                cameraFOVLabel.setText(getString(R.string.label_pano_camera_fov, progress));

                if (shotState != null) {
                    shotState.setCameraFOV(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    public void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // Another shot's state (the shot changed while the screen was away) is not kept.
        final ShotState currentShotState = getShotManager().getCurrentShotState();
        shotState = currentShotState instanceof PanoShotState ? (PanoShotState) currentShotState : null;
        // Runs after shotState is set, so bars that move push their values into the new state as
        // well as into the preferences.
        loadSavedSettings();
        if (shotState != null) {
            // A bar that already holds its saved value fires no listener, so the state gets them here.
            shotState.setPanAngle(appPrefs.getPanoPanAngle());
            shotState.setCameraFOV(appPrefs.getPanoCameraFOV());
        }
    }

    @Override
    public void onDroneDetached() {
        super.onDroneDetached();
        // Listeners keep saving to the preferences but stop forwarding to the old state.
        shotState = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored values so the bars match the preferences again each time the
        // fragment resumes.
        loadSavedSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the receiver and filter through overridable getters; registration is skipped if
        // either is null, and onStop applies the same check so the unregister matches.
        receiver = getReceiver();
        filter = getFilter();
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

    protected void loadSavedSettings() {
        // Stored values are turned back into bar positions; an angle of 180 gives progress 90.
        // A setProgress that moves a bar fires its listener above, which also pushes the value to
        // the shot state; one that leaves it in place fires nothing.
        yawSpeedSeekBar.setProgress(appPrefs.getPanoYawSpeed() - 1);
        panAngleSeekBar.setProgress(appPrefs.getPanoPanAngle() - PanoShotState.PANO_ANGLE_MIN);
        cameraFOVSeekBar.setProgress(appPrefs.getPanoCameraFOV() - PanoShotState.PANO_CAMERA_FOV_MIN);

        // Visibility changes only when a state is attached. Preference 0 shows the pan angle, 1
        // hides both, 2 shows the yaw speed, and any other value leaves both as they were.
        // INVISIBLE keeps each container's space in the layout, and the camera FOV bar is never
        // hidden here.
        if(shotState != null) {
            switch (shotState.getPanoPreference()) {
                case 0:
                    yawSpeedContainer.setVisibility(View.INVISIBLE);
                    panAngleContainer.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    yawSpeedContainer.setVisibility(View.INVISIBLE);
                    panAngleContainer.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    yawSpeedContainer.setVisibility(View.VISIBLE);
                    panAngleContainer.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getShotSettingsType() {
        return 7;
    }

    /**
     * Hooks used by onStart and onStop; a subclass can return its own receiver or filter, or null
     * to skip registration.
     */
    protected BroadcastReceiver getReceiver() {
        return receiver;
    }

    protected IntentFilter getFilter() {
        return filter;
    }
}
