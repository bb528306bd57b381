/*
 * Controls the Orbit scripted shot on top of ScriptedShotFragment, which it builds with the
 * argument 1, and hides the progress seek bar. startShot picks one of three layouts: live controls
 * when the shot is active, a setup-done prompt when the first waypoint exists, or
 * region-of-interest selection instructions otherwise. Status updates show the control view
 * immediately once it has been shown before, or after a 1500 ms delay with a toast. stopShot
 * cancels that delay and clears the flag, so the next start waits again.
 */
package com.raltatix.solo.android.fragment.shots.shotControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import com.raltatix.services.android.lib.coordinate.LatLongAlt;
import com.raltatix.services.android.lib.drone.property.Gps;
import com.raltatix.services.android.lib.util.MathUtils;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.service.sololink.shot.OrbitState;
import com.raltatix.solo.android.service.sololink.shot.ShotState;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class OrbitFragment extends ScriptedShotFragment {

    private static final IntentFilter filter = new IntentFilter();

    public static final String ACTION_SET_ORBIT_ROI_FROM_MAP = "com.raltatix.solo.android.action.SET_ORBIT_ROI_FROM_MAP";

    static {
        filter.addAction("com.raltatix.services.android.lib.attribute.event.GPS_POSITION");
        filter.addAction("com.raltatix.solo.android.action_ORBIT_ROI_SET");
        filter.addAction("com.raltatix.solo.android.action.ORBIT_STATUS");
        filter.addAction("com.raltatix.solo.android.action.ORBIT_ENDED");
        filter.addAction("com.raltatix.solo.android.action.ORBIT_STARTED");
        filter.addAction("com.raltatix.solo.android.action_ORBIT_ROI_FIRST_SET");
    }

    /**
     * Becomes true only when a delayed show task actually runs, and is reset by stopShot.
     */
    private final AtomicBoolean isControlViewShown = new AtomicBoolean(false);
    private final Handler handler = new Handler();

    private static final long TRANSITION_TIMEOUT = 1500L; //ms

    public OrbitFragment(){
        super(1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SeekBar shotProgress = (SeekBar) view.findViewById(R.id.shot_vehicle_progress);
        shotProgress.setVisibility(View.GONE);

        // A tap asks for the region of interest to be picked on the map, but only while the orbit
        // is not active. The cast assumes the current shot state is an OrbitState.
        selectInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrbitState orbitState = (OrbitState) getCurrentShotState();
                if(orbitState != null && !orbitState.isActive()){
                    getBroadcastManager().sendBroadcast(new Intent(ACTION_SET_ORBIT_ROI_FROM_MAP));
                }
            }
        });
    }

    @Override
    protected void startShot() {
        super.startShot();

        final ShotState shotState = getCurrentShotState();
        if(shotState != null) {
            final LatLongAlt[] points = shotState.getWaypoints();

            if (shotState.isActive()) {
                updateOrbitStatus(shotState.getState());
            } else if (points[0] != null) {
                displayInstructions(R.string.orbit_setup_done, 0, R.raw.spot_lock);
            } else {
                resetViews();
                controlLayout.setVisibility(View.GONE);
                selectInstructions.setVisibility(View.VISIBLE);

                // The neutral alert sound is passed through to the setup instructions shown by
                // updatePosition.
                updatePosition(R.raw.alert_neutral);
            }
        }
    }

    @Override
    protected void stopShot() {
        super.stopShot();
        // Drops any pending delayed show, so the controls and toast do not appear after the shot
        // ends.
        handler.removeCallbacksAndMessages(null);
        isControlViewShown.set(false);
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
                case "com.raltatix.services.android.lib.attribute.event.GPS_POSITION":
                    updatePosition(-1);
                    break;

                case "com.raltatix.solo.android.action_ORBIT_ROI_SET":
                    Timber.d("Orbit roi updated.");
                    break;

                case "com.raltatix.solo.android.action.ORBIT_STATUS":
                    final int shotStatus = intent.getIntExtra("extra_orbit_status", 0);
                    updateOrbitStatus(shotStatus);
                    break;

                case "com.raltatix.solo.android.action.ORBIT_ENDED":
                    stopShot();
                    break;

                case "com.raltatix.solo.android.action.ORBIT_STARTED":
                    startShot();
                    break;

                case "com.raltatix.solo.android.action_ORBIT_ROI_FIRST_SET":
                    // The first region-of-interest fix shows the setup-done prompt and then marks
                    // setup complete.
                    displayInstructions(R.string.orbit_setup_done, 0, R.raw.spot_lock);

                    shotSetupComplete();
                    break;
            }
        }
    };

    /**
     * Returns early when the GPS check fails or there is no shot state. Setup instructions, with
     * the given sound, are shown only for a shot that is started but not yet active and only when
     * a length-unit provider exists. GPS position broadcasts pass -1.
     */
    private void updatePosition(int soundType){
        if(!validateGps(OrbitState.class))
            return;

        Gps droneGps = getDrone().getAttribute("com.raltatix.services.android.lib.attribute.GPS");

        final ShotState shotState = getCurrentShotState();
        if(shotState == null)
            return;

        if(shotState.isActive()){
            MathUtils.getDistance2D(shotState.getWaypoints()[0], droneGps.getPosition());

        } else if(shotState.isStarted()) {
            LengthUnitProvider lengthUnitProvider = getLengthUnitProvider();
            if (lengthUnitProvider != null) {
                displayInstructions(R.string.orbit_setup_instructions, R.drawable.a_button, soundType);
            }
        }

    }

    /**
     * Until the flag is set, each call posts its own delayed task. compareAndSet leaves the flag
     * true after the first task runs, so later statuses show the controls at once without a toast.
     */
    private void updateOrbitStatus(final int shotStatus){
        if(isControlViewShown.get()){
            showControlView(shotStatus);
        } else {
            Runnable showControlView = new Runnable() {
                @Override
                public void run() {
                    showControlView(shotStatus);

                    Toast.makeText(getContext(), R.string.instructions_orbit, Toast.LENGTH_LONG).show();

                    isControlViewShown.compareAndSet(false, true);
                }
            };
            handler.postDelayed(showControlView, TRANSITION_TIMEOUT);
        }
    }
}
