/*
 * Settings screen for shot type 3 that edits a stored cruise speed and a fixed-altitude switch.
 * The speed bar is saved to AppPreferences, and when a zipline shot state is held, that state is
 * told to refresh its options. The switch sets the state's 3D flag to the opposite of its checked
 * value. The state comes from the shot manager when a drone attaches and is cleared on detach, so
 * the controls reach the shot only while one is attached.
 */
package com.raltatix.solo.android.fragment.shots.settings;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.service.sololink.shot.ZiplineShotState;
import com.raltatix.solo.android.util.AppPreferences;

public class ZiplineShotSettings extends BaseFragment implements ShotSettingsType {

    private AppPreferences appPrefs;
    private SeekBar cruiseSpeedBar;
    private SwitchCompat fixedAltitudeSwitch;

    /**
     * Null unless the shot manager's current state is a zipline state; each use checks for null.
     */
    private ZiplineShotState ziplineShotState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zipline_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appPrefs = AppPreferences.getInstance(getContext());

        cruiseSpeedBar = (SeekBar) view.findViewById(R.id.cruise_speed_progress);
        // Progress 0..7 stands for speeds 1..8, so progress 3 is saved as speed 4.
        cruiseSpeedBar.setMax(7);
        cruiseSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs both for user drags and for setProgress in onResume, so each change is
                // saved at once.
                setCruiseSpeed(progress + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        fixedAltitudeSwitch = (SwitchCompat) view.findViewById(R.id.fixed_altitude_switch);
        fixedAltitudeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ziplineShotState != null) {
                    // Fixed altitude means 3D mode is off
                    ziplineShotState.setIs3DEnabled(!isChecked);
                }
            }
        });

        if (ziplineShotState != null) {
            // A change here fires the listener, which writes the same 3D flag back.
            fixedAltitudeSwitch.setChecked(!ziplineShotState.is3DEnabled());
        }
    }

    @Override
    public void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        // Another shot's state (the shot changed while the screen was away), or none, is not kept.
        final ShotState currentShotState = getShotManager().getCurrentShotState();
        ziplineShotState = currentShotState instanceof ZiplineShotState ? (ZiplineShotState) currentShotState : null;
        if (ziplineShotState != null) {
            fixedAltitudeSwitch.setChecked(!ziplineShotState.is3DEnabled());
        }
    }

    @Override
    public void onDroneDetached() {
        super.onDroneDetached();

        // Dropped so the controls stop writing to a state from a detached drone.
        ziplineShotState = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reverses the +1 mapping, so a stored speed of 4 puts the bar at 3. If this changes the
        // progress, the listener saves the same speed back.
        cruiseSpeedBar.setProgress(getCruiseSpeed() - 1);
    }

    private int getCruiseSpeed() {
        return appPrefs.getZiplineCruiseSpeed();
    }

    /**
     * The preference is written first; refreshOptions is called only when a zipline state is held.
     */
    private void setCruiseSpeed(int speed) {
        appPrefs.setPrefZiplineCruiseSpeed(speed);
        if (ziplineShotState != null) {
            ziplineShotState.refreshOptions();
        }
    }

    @Override
    public int getShotSettingsType() {
        // Matches the case 3 that the drawer maps to this class, so the drawer keeps this fragment
        // instead of replacing it.
        return 3;
    }
}
