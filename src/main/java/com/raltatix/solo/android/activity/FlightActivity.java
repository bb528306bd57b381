/*
 * Sets up the fly screen from three fragment containers and a sliding panel. Fragments restored by
 * the fragment manager are reused, and new ones are added only where a container is empty. The map
 * fragment gets the panel's slide callbacks, the state the panel starts in, and the shot start,
 * end and setup-complete events. Requests to show and hide shot settings go to the settings
 * drawer. onPostCreate relies on the panel and map fields that onCreate assigns.
 */
package com.raltatix.solo.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.BaseMapFragment;
import com.raltatix.solo.android.fragment.FlightMapFragment;
import com.raltatix.solo.android.fragment.dialogs.GoProAlertDialogFragment;
import com.raltatix.solo.android.fragment.shots.ShotControlFragment;
import com.raltatix.solo.android.fragment.shots.ShotControlListener;
import com.raltatix.solo.android.fragment.shots.settings.ShotSettingsDrawer;
import com.raltatix.solo.android.util.Utils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Fly screen: the shot control panel and its settings drawer, with the flight map in the sliding
 * panel. Shot events from the control panel are handed on to the map.
 */
public class FlightActivity extends BaseActivity implements BaseMapFragment.Contract,
        ShotSettingsDrawer.Contract, ShotControlListener {

    /**
     * Tag under which the GoPro dialog is added to the fragment manager.
     */
    private static final String GOPRO_ALERT_TAG = "GoPro alert";

    private FlightMapFragment flightMapFragment;
    private ShotSettingsDrawer settingsDrawer;
    private SlidingUpPanelLayout slidingPanel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flight);

        final FragmentManager fm = getSupportFragmentManager();
        flightMapFragment = (FlightMapFragment) fm.findFragmentById(R.id.flight_map_container);
        // A map fragment restored after recreation is kept; adding another would put a second map
        // into the container.
        if (flightMapFragment == null) {
            flightMapFragment = new FlightMapFragment();
            fm.beginTransaction().add(R.id.flight_map_container, flightMapFragment).commit();
        }

        settingsDrawer = (ShotSettingsDrawer) fm.findFragmentById(R.id.shot_settings_container);
        if (settingsDrawer == null) {
            settingsDrawer = new ShotSettingsDrawer();
            fm.beginTransaction().add(R.id.shot_settings_container, settingsDrawer).commit();
        }

        // The control fragment is not kept in a field; its container is only checked so a restored
        // one is not added twice.
        if (fm.findFragmentById(R.id.shot_control_container) == null) {
            fm.beginTransaction().add(R.id.shot_control_container, new ShotControlFragment()).commit();
        }

        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.flight_sliding_panel);
        // The map fragment itself listens to the panel, so drags reach it without going through
        // this activity.
        slidingPanel.setPanelSlideListener(flightMapFragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The panel reports only the states that a drag ends in, so the state it opens in is applied here.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED)
            flightMapFragment.onPanelCollapsed(findViewById(R.id.flight_map_container));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The GoPro reminder is shown once per app run, on the first fly screen.
        if (soloApp.showGoProAlert()) {
            // The flag is cleared before the dialog is shown, so a later onStart on any fly screen
            // skips the reminder.
            soloApp.setShowGoProAlert(false);
            Utils.showDialog(new GoProAlertDialogFragment(), getSupportFragmentManager(), GOPRO_ALERT_TAG, true);
        }
    }

    @Override
    public void showSettings(Bundle extras) {
        settingsDrawer.showShotSettings(extras);
    }

    @Override
    public void hideSettings() {
        settingsDrawer.hideShotSettings();
    }

    @Override
    public void onShotStarted(int shotType) {
        flightMapFragment.onShotStarted(shotType);
    }

    @Override
    public void onShotEnded(int shotType) {
        flightMapFragment.onShotEnded(shotType);
    }

    @Override
    public void onShotSetupCompleted(int shotType) {
        flightMapFragment.onShotSetupCompleted(shotType);
    }

    /**
     * Map download start and completion need no handling on this screen.
     */
    @Override
    public void onMapDownloadStarted() {
    }

    @Override
    public void onMapDownloadCompleted() {
    }
}
