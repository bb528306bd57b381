/*
 * Shows one seek bar for the orbit cruise speed and writes the chosen speed into the current shot
 * state, which may be an OrbitState or a FollowShotState. The bar holds an offset from the minimum
 * speed. onViewCreated sets the bar's range and listener, and onDroneAttached loads the current
 * speed into it. Each move the user makes goes through setCruiseSpeed to the shot state. A shot
 * state of any other type is ignored in both directions.
 */
package com.raltatix.solo.android.fragment.shots.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.service.sololink.shot.FollowShotState;
import com.raltatix.solo.android.service.sololink.shot.OrbitState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;

/**
 * This class controls the orbit's cruise speed, for the orbit shot (type 1) and for the follow
 * shot's orbit (type 5, titled by the "seek_bar_text" argument).
 */
public class OrbitSettings extends BaseFragment implements ShotSettingsType {

    /**
     * Progress 0..7 maps to speeds 1..8 m/s.
     */
    private static final int CRUISE_SPEED_MIN = 1;
    private static final int CRUISE_SPEED_MAX = 8;

    private TextView speedTitle;
    private SeekBar speedBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_orbit_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        speedTitle = (TextView) view.findViewById(R.id.cruise_speed_title);
        final Bundle arguments = getArguments();
        // If the argument bundle or the key is missing, the title keeps the text from the layout.
        final String seekBarText = arguments == null ? null : arguments.getString("seek_bar_text");
        if (seekBarText != null)
            speedTitle.setText(seekBarText);

        speedBar = (SeekBar) view.findViewById(R.id.cruise_speed_progress);
        // The listener and onDroneAttached shift by the same minimum, so a stored speed of 4 shows
        // as progress 3 and is written back as 4.
        speedBar.setMax(CRUISE_SPEED_MAX - CRUISE_SPEED_MIN);
        speedBar.setOnSeekBarChangeListener(new SelfieSettings.SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only moves made by the user are written back. The setProgress call in
                // onDroneAttached also fires this listener, and writing it back would return the
                // loaded speed to the shot state.
                if (fromUser)
                    setCruiseSpeed(progress + CRUISE_SPEED_MIN);
            }
        });
    }

    @Override
    public void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        final ShotState shotState = getCurrentShotState();
        if (shotState instanceof OrbitState)
            speedBar.setProgress((int) ((OrbitState) shotState).getCruiseSpeed() - CRUISE_SPEED_MIN);
        else if (shotState instanceof FollowShotState)
            speedBar.setProgress((int) ((FollowShotState) shotState).getCruiseSpeed() - CRUISE_SPEED_MIN);
    }

    private void setCruiseSpeed(int speed) {
        final ShotState shotState = getCurrentShotState();
        if (shotState instanceof OrbitState)
            ((OrbitState) shotState).setCruiseSpeed(speed);
        else if (shotState instanceof FollowShotState)
            ((FollowShotState) shotState).setCruiseSpeed(speed);
    }

    /**
     * The shot type from the arguments: 1 orbit or 5 follow.
     */
    @Override
    public int getShotSettingsType() {
        final Bundle arguments = getArguments();
        // If the bundle or the key is missing, the type falls back to 1.
        return arguments == null ? 1 : arguments.getInt("extra_shot_type", 1);
    }
}
