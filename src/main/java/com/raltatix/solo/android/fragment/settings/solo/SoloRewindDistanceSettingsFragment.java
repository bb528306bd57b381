/*
 * Edits the rewind distance with a horizontal wheel whose range depends on the unit system, and
 * writes the chosen value into the ReturnHomeManager. onViewCreated builds the wheel adapter.
 * onDroneAttached fetches the manager and loads its current distance into the wheel. When
 * scrolling ends, the inherited newMaxAltValue goes to updateDistanceParameters, which stores it
 * in the manager. While started, a REWIND_OPTIONS_UPDATED broadcast reloads the wheel only when
 * the manager's distance differs from what the wheel shows.
 */
package com.raltatix.solo.android.fragment.settings.solo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.service.ReturnHomeManager;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;
import com.raltatix.solo.android.widget.spinnerWheel.EditWheelHorizontalView;
import com.raltatix.solo.android.widget.spinnerWheel.adapters.LengthWheelAdapter;

import org.beyene.sius.unit.length.LengthUnit;

public class SoloRewindDistanceSettingsFragment extends SoloWheelFragment {

    /**
     * Static and shared by every instance; it carries only the rewind-options action.
     */
    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.solo.android.action.REWIND_OPTIONS_UPDATED");
    }

    private ReturnHomeManager returnHomeManager;
    private EditWheelHorizontalView<LengthUnit> distancePicker;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.solo.android.action.REWIND_OPTIONS_UPDATED":
                    if(returnHomeManager != null){
                        float rewindDistance = returnHomeManager.getRewindDistance();

                        // Both values are rounded to one decimal before comparing, e.g. 12.04 and
                        // 12.0 both give 12.0, so a broadcast carrying the value already shown
                        // leaves the wheel alone.
                        double currentValue = Math.round(currentMaxAltValue * 10.0) / 10.0;
                        double newValue = Math.round(rewindDistance * 10.0) / 10.0;

                        if (currentValue != newValue) {
                            // The manager's distance is in metres, so metric bounds are passed
                            // here whatever unit system the wheel displays.
                            loadDistanceParameters(rewindDistance, (int) ReturnHomeManager.REWIND_DISTANCE_MIN_METRIC, (int) ReturnHomeManager.REWIND_DISTANCE_MAX_METRIC, distancePicker);
                        }
                    }
                    break;
            }
        }
    };
    @Override
    public int getSettingDetailTitle() {
        return R.string.label_solo_settings_rewind_distance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_rewind_distance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LengthUnitProvider lengthUnitProvider = getLengthUnitProvider();
        final AppPreferences appPrefs = AppPreferences.getInstance(getContext());

        // IMPERIAL picks the imperial rewind range; any other unit system falls to the metric
        // range.
        switch(appPrefs.getUnitSystemType()){
            case UnitSystem.IMPERIAL:
                startAltitude = (int) ReturnHomeManager.REWIND_DISTANCE_MIN_IMPERIAL ;
                endAltitude = (int)ReturnHomeManager.REWIND_DISTANCE_MAX_IMPERIAL;
                break;

            default:
                startAltitude = (int) ReturnHomeManager.REWIND_DISTANCE_MIN_METRIC ;
                endAltitude = (int)ReturnHomeManager.REWIND_DISTANCE_MAX_METRIC;
                break;
        }

        // The bounds are boxed in the display unit, so the wheel lists values from startAltitude
        // to endAltitude in steps of wheelDelta.
        LengthWheelAdapter altitudeLimitAdapter = new LengthWheelAdapter(getContext(), R.layout.wheel_text_centered, R.id.wheel_text,
                null, lengthUnitProvider.boxTargetValue(startAltitude), lengthUnitProvider.boxTargetValue(endAltitude),
                null, wheelDelta);

        distancePicker = (EditWheelHorizontalView<LengthUnit>) view.findViewById(R.id.solo_rewind_distance_picker);
        distancePicker.setViewAdapter(altitudeLimitAdapter);
        distancePicker.addScrollListener(this);

    }

    @Override
    public void onScrollingEnded(EditWheelHorizontalView cardWheel, LengthUnit oldValue, LengthUnit newValue) {
        super.onScrollingEnded(cardWheel, oldValue, newValue);

        // getString needs an attached fragment, so the snackbar is shown only while added; the
        // distance is still stored either way.
        if(isAdded())
            displaySnackBar(getString(R.string.rewind_distance_update_notification, newValue.toString()));

        updateDistanceParameters(getDrone(), newMaxAltValue);
    }

    @Override
    public void onStart() {
        super.onStart();
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        returnHomeManager = getShotManager().getReturnHomeManager();

        // With no manager the wheel keeps whatever the adapter shows until a broadcast or a later
        // attach.
        if(returnHomeManager != null)
            loadDistanceParameters(returnHomeManager.getRewindDistance(), (int) ReturnHomeManager.REWIND_DISTANCE_MIN_METRIC, (int) ReturnHomeManager.REWIND_DISTANCE_MAX_METRIC, distancePicker);
    }

    @Override
    protected void updateDistanceParameters(Drone drone, float maxAlt) {
        if(returnHomeManager != null){
            returnHomeManager.setRewindDistance(maxAlt);
        }
    }
}
