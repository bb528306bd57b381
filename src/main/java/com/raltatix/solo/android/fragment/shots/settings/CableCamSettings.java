/*
 * Shows and edits a cable cam shot's duration and free-look setting, writing changes into the
 * current CableCamState. The seek bar works in seconds above the state's minimum time, so every
 * value passes through normalizedTime and deNormalizeTime. Its top end comes from
 * getProgressBarMax, which depends on the time-lapse switch. A broadcast carrying new spline
 * durations, registered between onStart and onStop, turns time lapse off and redraws the bar with
 * the received time. Until onDroneAttached finds a CableCamState, the listeners and helpers do
 * nothing or return zero.
 */
package com.raltatix.solo.android.fragment.shots.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.service.sololink.shot.CableCamState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;

import java.text.DecimalFormat;

/**
 * This class controls the camera (freelook) and time duration of a cable cam shot
 */
public class CableCamSettings extends BaseFragment implements ShotSettingsType {
    public final static float PERCENT_OF_MAX_TO_CUT = 0.06f;

    /**
     * Pads each part to at least two digits, so 5 prints as 05; shared by all instances through
     * the static formatting helpers.
     */
    private static final DecimalFormat twoDForm = new DecimalFormat("00");
    /**
     * Static and filled once by the initializer below, so every instance registers for the same
     * single action.
     */
    private static final IntentFilter filter = new IntentFilter();

    private SwitchCompat freeLook;
    private SeekBar timeBar;
    private TextView timeTitle;
    private TextView minTimeText;
    private TextView maxTimeText;
    private SwitchCompat timeLapse;
    private CableCamState cableCamState;

    static {
        filter.addAction("com.raltatix.solo.android.action.CABLE_CAM_SPLINE_DURATIONS_RECEIVED");
    }

    /**
     * Time lapse is switched off before redrawing, so the received initial time is shown against
     * the cut-down maximum; a missing extra reads as 0.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.CABLE_CAM_SPLINE_DURATIONS_RECEIVED":
                    float initialTime = intent.getFloatExtra("extra_inital_time", 0);
                    timeLapse.setChecked(false);
                    updateProgressBar(initialTime);
                    break;
            }
        }
    };

    public CableCamSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cable_cam_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        timeBar = (SeekBar) view.findViewById(R.id.time_progress);
        timeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress counts seconds above the minimum, so with a 10 s minimum, progress 30
                // becomes 40 s.
                float tmpDesiredTime = deNormalizeTime(progress);
                timeTitle.setText(getString(R.string.time_of_cable, getTimeFormatInUnits(tmpDesiredTime)));
                // Only a drag by the user is sent to the state; the setProgress call in
                // updateProgressBar also lands here and must not echo the value back.
                if (fromUser) {
                    setDesiredTime(tmpDesiredTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        freeLook = (SwitchCompat) view.findViewById(R.id.free_look);
        freeLook.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before a state is attached, toggling only changes the switch and nothing is
                // sent.
                if (cableCamState != null) {
                    //make sure it sends to drone if it is freelook
                    cableCamState.updateCamera(isChecked);
                }
            }
        });

        timeLapse = (SwitchCompat) view.findViewById(R.id.time_lapse);
        timeLapse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (cableCamState != null) {
                    // Turning time lapse off lowers the maximum, so a desired time above the new
                    // limit is clamped down to it before the bar is redrawn.
                    float maxValue = getProgressBarMax();
                    if (cableCamState.getDesiredTime() > maxValue) {
                        setDesiredTime(maxValue);
                    }
                    updateProgressBar(cableCamState.getDesiredTime());
                }
            }
        });
        timeTitle = (TextView) view.findViewById(R.id.time_of_cable_cam_title);
        minTimeText = (TextView) view.findViewById(R.id.min_time);
        maxTimeText = (TextView) view.findViewById(R.id.max_time);

        //make sure we are in cut away mode
        timeLapse.setChecked(false);
    }

    @Override
    public void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        ShotState shotState = getCurrentShotState();
        // Any other kind of shot leaves cableCamState as it was.
        if (shotState instanceof CableCamState) {
            cableCamState = (CableCamState) shotState;
            // Setting the switch fires its listener when the value changes, which passes the
            // state's own free-look value back through updateCamera.
            freeLook.setChecked(cableCamState.isFreeLookEnabled());
            updateProgressBar(cableCamState.getDesiredTime());
        }

    }

    private void updateProgressBar(float duration) {
        if (cableCamState != null) {
            // The maximum is set before the progress, so the new position is not clipped to the
            // previous range.
            timeBar.setMax(getNormalizedMaxTime());
            minTimeText.setText(getTimeFormat(cableCamState.getMinTime()));
            maxTimeText.setText(getTimeFormat(getProgressBarMax()));
            timeTitle.setText(getString(R.string.time_of_cable, getTimeFormatInUnits(duration)));
            float normalizedTime = normalizedTime(duration);
            // The cast drops the fraction: 40.7 s with a 10 s minimum gives progress 30.
            timeBar.setProgress((int) normalizedTime);
        }
    }

    /**
     * Given a time in seconds this returns a string in mm:ss
     */
    public static String getTimeFormat(float timeInS) {
        // Seconds are rounded first, so 125.4 becomes 125, splits into 2 minutes and 5 seconds,
        // and prints as 02:05.
        long roundedTime = Math.round(timeInS);
        int minutes = (int) roundedTime / 60;
        int seconds = (int) (roundedTime % 60);

        return String.format("%s:%s", twoDForm.format(minutes), twoDForm.format(seconds));
    }

    /**
     * Given a time in seconds this returns a string by minutes and seconds
     */
    public static String getTimeFormatInUnits(float timeInS) {
        // With 125 s this gives "2min 5s"; below a minute only seconds are shown, so 45 s gives
        // "45s".
        long roundedTime = Math.round(timeInS);
        int minutes = (int) roundedTime / 60;
        int seconds = (int) (roundedTime % 60);
        if (minutes > 0) {
            return String.format("%smin %ss", minutes, seconds);
        } else {
            return String.format("%ss", seconds);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so broadcasts reach the fragment only while it is
        // started.
        getBroadcastManager().registerReceiver(receiver, filter);

    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Dropped silently when no cable cam state is attached.
     */
    private void setDesiredTime(float newTime) {
        if (cableCamState != null) {
            cableCamState.updateDesiredTime(newTime);
        }
    }

    @Override
    public int getShotSettingsType() {
        return 6;
    }

    private float normalizedTime(float duration) {
        if (cableCamState == null) {
            return 0;
        }
        // Converts seconds into bar progress measured from the minimum time; the minimum itself
        // maps to 0.
        return duration - cableCamState.getMinTime();
    }

    private float deNormalizeTime(float normalizedTime) {
        if (cableCamState == null) {
            return 0;
        }
        return normalizedTime + cableCamState.getMinTime();
    }

    private int getNormalizedMaxTime() {
        // Bar length in whole steps: with a 10 s minimum and a 60 s maximum, the bar runs from 0
        // to 50.
        return Math.round(normalizedTime(getProgressBarMax()));
    }

    private float getProgressBarMax() {
        if (cableCamState == null) {
            return 0f;
        }
        float maxValue = cableCamState.getMaxTime();
        float minValue = cableCamState.getMinTime();
        //without time lapse the maximum is cut down
        if (!timeLapse.isChecked()) {
            // The cut-down maximum counts from the minimum, so a lower max duration of 50 s and a
            // 10 s minimum give 60 s, whatever getMaxTime returns.
            maxValue = cableCamState.getLowerMaxCableTimeDuration() + minValue;
        }
        return maxValue;
    }

}
