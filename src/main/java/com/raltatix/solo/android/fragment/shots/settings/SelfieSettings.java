/*
 * Lets the user pick the selfie distance out and altitude up with two seek bars. The values go to
 * AppPreferences and nothing is sent to the copter from here. Each bar holds an offset from its
 * minimum. Its listener turns the progress back into a value, refreshes its title and writes the
 * preference only for moves the user makes. onResume loads the stored values into the bars, and
 * the same listeners then refresh the titles. The nested listener base class lets each listener
 * override only onProgressChanged.
 */
package com.raltatix.solo.android.fragment.shots.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.util.AppPreferences;

/**
 * This class controls how far out and how high up the selfie cable goes. The values are used when
 * the selfie's waypoints are built, at the first forward press.
 */
public class SelfieSettings extends BaseFragment implements ShotSettingsType {

    public static final int DISTANCE_OUT_MIN = 5;
    public static final int DISTANCE_OUT_MAX = 100;
    public static final int ALTITUDE_UP_MIN = 0;
    public static final int ALTITUDE_UP_MAX = 50;

    private AppPreferences appPrefs;

    private TextView distanceOutTitle;
    private SeekBar distanceOutBar;
    private TextView altitudeUpTitle;
    private SeekBar altitudeUpBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selfie_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners and onResume read appPrefs, and onResume runs after onViewCreated in the
        // fragment lifecycle, so it is set before either of them runs.
        appPrefs = AppPreferences.getInstance(getContext());

        distanceOutTitle = (TextView) view.findViewById(R.id.selfie_distance_out_title);
        distanceOutBar = (SeekBar) view.findViewById(R.id.selfie_distance_out_seekbar);
        // The range is 0..95, so progress 0 is a distance of 5 and progress 95 is 100.
        distanceOutBar.setMax(DISTANCE_OUT_MAX - DISTANCE_OUT_MIN);
        distanceOutBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int distance = progress + DISTANCE_OUT_MIN;
                // The title is updated for changes made by code as well as by the user, so the
                // setProgress call in onResume also fills it in.
                distanceOutTitle.setText(getString(R.string.label_selfie_distance_out, distance));
                if (fromUser)
                    appPrefs.setSelfieDistanceOut(distance);
            }
        });

        altitudeUpTitle = (TextView) view.findViewById(R.id.selfie_altitude_up_title);
        altitudeUpBar = (SeekBar) view.findViewById(R.id.selfie_altitude_up_seekbar);
        // ALTITUDE_UP_MIN is 0, so progress equals altitude over the range 0..50.
        altitudeUpBar.setMax(ALTITUDE_UP_MAX - ALTITUDE_UP_MIN);
        altitudeUpBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int altitude = progress + ALTITUDE_UP_MIN;
                altitudeUpTitle.setText(getString(R.string.label_selfie_altitude_up, altitude));
                if (fromUser)
                    appPrefs.setSelfieAltitudeUp(altitude);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subtracting the minimum turns a stored value into progress: a stored distance of 30 sets
        // progress 25, and the listener then shows 30.
        distanceOutBar.setProgress(appPrefs.getSelfieDistanceOut() - DISTANCE_OUT_MIN);
        altitudeUpBar.setProgress(appPrefs.getSelfieAltitudeUp() - ALTITUDE_UP_MIN);
    }

    @Override
    public int getShotSettingsType() {
        // The selfie's settings type is 0 and does not depend on any arguments.
        return 0;
    }

    /**
     * Gives empty touch callbacks. It is package-private so OrbitSettings, in the same package,
     * can extend it as well.
     */
    static abstract class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
