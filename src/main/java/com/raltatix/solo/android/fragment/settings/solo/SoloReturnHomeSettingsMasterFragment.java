/*
 * Shows the return-home summary screen: panes for RTL altitude, return behavior, return location
 * and rewind distance, plus a switch that turns rewind on or off. The altitude summary comes from
 * the drone's RTL altitude, read directly in onStart or pushed by local broadcasts, and is shown
 * by onAltitudeUpdate. The other summaries come from the ReturnHomeManager picked up in
 * onDroneAttached and are shown by onRewindOptionsUpdate. The receiver is registered in onStart
 * and unregistered in onStop, so summaries follow broadcasts only while the fragment is started.
 * Pane clicks go to the inherited settingsPaneClickListener, which looks panes up through
 * getViewForPaneId.
 */
package com.raltatix.solo.android.fragment.settings.solo;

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
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsMasterFragment;
import com.raltatix.solo.android.service.ReturnHomeManager;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;

public class SoloReturnHomeSettingsMasterFragment extends SettingsMasterFragment {

    /**
     * Static, so every instance shares one filter; the receiver below handles exactly these three
     * actions and ignores anything else.
     */
    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.services.android.lib.attribute.event.PARAMETERS_RECEIVED");

        filter.addAction("com.raltatix.solo.android.action.REWIND_OPTIONS_UPDATED");

        //Custom actions
        filter.addAction("com.raltatix.solo.android.action.REFRESH_ALTITUDE_PARAM");
    }

    /**
     * Stays null until onDroneAttached runs, so every use below checks it first and leaves the
     * summaries or switch untouched while no drone is attached.
     */
    private ReturnHomeManager returnHomeManager;

    //views
    private View altitudeSettings;
    private View returnBehaviorSettings;
    private View returnLocationSettings;

    private TextView altitudeSummary;
    private TextView returnBehaviorSummary;
    private TextView returnLocationSummary;

    private View rewindDistanceSettings;
    private TextView rewindDistanceSummary;
    private SwitchCompat rewindEnabledSwitch;


    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while the fragment is detached; the handlers need the
            // fragment's context and resources, so the receiver drops the broadcast then.
            if(getActivity() == null)
                return;

            switch (intent.getAction()) {
                case "com.raltatix.services.android.lib.attribute.event.PARAMETERS_RECEIVED":
                    String paramName = intent.getStringExtra("com.raltatix.services.android.lib.attribute.event.extra.PARAMETER_NAME");
                    // Only the RTL altitude parameter matters here; broadcasts for any other
                    // parameter name fall through to the break.
                    if (SoloRtlAltitudeFragment.getRTLAltitudeParameterName().equals(paramName)) {
                        // The drone reports RTL_ALT in centimetres, so dividing by 100 gives
                        // metres, e.g. 4500 becomes 45.0; a missing value extra reads as 0.
                        double paramValue = intent.getDoubleExtra("com.raltatix.services.android.lib.attribute.event.extra.PARAMETER_VALUE", 0) / SoloRtlAltitudeFragment.METERS_TO_CM_RATIO;
                        onAltitudeUpdate(paramValue);
                    }
                    break;

                case "com.raltatix.solo.android.action.REFRESH_ALTITUDE_PARAM": {
                    // This broadcast comes from SoloRtlAltitudeFragment right after it writes the
                    // parameter and already carries metres, so no conversion is applied.
                    float altLimit = intent.getFloatExtra("com.raltatix.solo.android.EXTRA_ALTITUDE_PARAMETER_VALUE", 0);
                    onAltitudeUpdate(altLimit);
                    break;
                }

                case "com.raltatix.solo.android.action.REWIND_OPTIONS_UPDATED":
                    onRewindOptionsUpdate();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_return_home_master, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        altitudeSettings = view.findViewById(R.id.solo_return_home_altitude_pane);
        altitudeSettings.setOnClickListener(settingsPaneClickListener);
        altitudeSummary = (TextView) view.findViewById(R.id.solo_return_home_altitude_summary);

        returnBehaviorSettings = view.findViewById(R.id.solo_return_home_behavior_pane);
        returnBehaviorSettings.setOnClickListener(settingsPaneClickListener);
        returnBehaviorSummary = (TextView) view.findViewById(R.id.solo_return_home_behavior_summary);

        returnLocationSettings = view.findViewById(R.id.solo_return_home_location_pane);
        returnLocationSettings.setOnClickListener(settingsPaneClickListener);
        returnLocationSummary = (TextView) view.findViewById(R.id.solo_return_home_location_summary);

        rewindDistanceSettings = view.findViewById(R.id.solo_rewind_distance_pane);
        rewindDistanceSettings.setOnClickListener(settingsPaneClickListener);
        rewindDistanceSummary = (TextView) view.findViewById(R.id.solo_rewind_distance_summary);

        rewindEnabledSwitch = (SwitchCompat) view.findViewById(R.id.rewind_enabled_toggle);
        // The listener also fires when onRewindOptionsUpdate calls setChecked with a different
        // state; it then writes back the value that was just read from the manager.
        rewindEnabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(returnHomeManager != null){
                    returnHomeManager.setRewindEnabled(rewindEnabledSwitch.isChecked());
                }
            }
        });
        View rewindEnabledPane = view.findViewById(R.id.solo_rewind_enabled_pane);
        // Clicking anywhere on the row toggles the switch, and that toggle reaches the manager
        // through the listener above.
        rewindEnabledPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rewindEnabledSwitch.toggle();
            }
        });
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // The manager must be set before onRewindOptionsUpdate runs, or that call returns without
        // filling any summary.
        returnHomeManager = getShotManager().getReturnHomeManager();
        onRewindOptionsUpdate();
    }

    @Override
    protected View getViewForPaneId(int paneId) {
        switch (paneId) {
            case R.id.solo_return_home_altitude_pane:
                return altitudeSettings;

            case R.id.solo_return_home_behavior_pane:
                return returnBehaviorSettings;

            case R.id.solo_return_home_location_pane:
                return returnLocationSettings;

            case R.id.solo_rewind_distance_pane:
                return rewindDistanceSettings;

            // Ids this screen doesn't own get null; the rewind-enabled row is not listed because
            // it toggles in place and opens no detail pane.
            default:
                return null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getBroadcastManager().registerReceiver(receiver, filter);

        Drone drone = getDrone();

        // Seeds the altitude summary from the drone's current value so it isn't blank before any
        // broadcast arrives.
        final double altitude = Utils.getRtlAltitude(drone);
        onAltitudeUpdate(altitude);
        onRewindOptionsUpdate();

        refreshParams();
    }

    @Override
    public void onStop() {
        super.onStop();

        getBroadcastManager().unregisterReceiver(receiver);
    }


    /**
     * Takes altitude in metres, converts it to the display unit with boxBaseValueToTarget, and
     * formats it with start 0 and the wheel delta from SoloWheelFragment. It returns early with no
     * context, such as after detach.
     */
    public void onAltitudeUpdate(double altitude) {
        Context context = getContext();
        if (context == null)
            return;

        final LengthUnitProvider lengthUnitProvider = getLengthUnitProvider();

        if(appPrefs.getUnitSystemType() == UnitSystem.METRIC){
        }
        altitudeSummary.setText(Utils.closestUnitToDelta(lengthUnitProvider, 0, lengthUnitProvider.boxBaseValueToTarget(altitude),
                SoloWheelFragment.getWheelDelta(context)).toString());
    }

    public void onRewindOptionsUpdate(){
        if(returnHomeManager != null) {
            // Values matching neither constant leave the location summary as it was.
            switch (returnHomeManager.getReturnLocationPreference()){
                case ReturnHomeManager.RETURN_TO_LAUNCH:
                    returnLocationSummary.setText(getString(R.string.label_return_to_launch));
                    break;

                case ReturnHomeManager.RETURN_TO_ME:
                    returnLocationSummary.setText(getString(R.string.label_return_to_me));
                    break;
            }

            // 0 means land and 1 means hover; any other value leaves the behavior summary
            // unchanged.
            switch (returnHomeManager.getReturnPreference()) {
                case 0:
                    returnBehaviorSummary.setText(getString(R.string.label_return_and_land));
                    break;

                case 1:
                    returnBehaviorSummary.setText(getString(R.string.label_return_and_hover));
                    break;
            }

            rewindEnabledSwitch.setChecked(returnHomeManager.isRewindEnabled());

            Context context = getContext();
            if(context == null)
                return;

            double rewindDistance = returnHomeManager.getRewindDistance(); //In Meters
            final LengthUnitProvider lengthUnitProvider = getLengthUnitProvider();
            // The start passed to the formatter follows the unit system: the imperial minimum for
            // imperial, otherwise the metric one, matching the range chosen in
            // SoloRewindDistanceSettingsFragment.
            final int startAltitude = appPrefs.getUnitSystemType() == UnitSystem.METRIC
                    ? (int) ReturnHomeManager.REWIND_DISTANCE_MIN_METRIC
                    : (int) ReturnHomeManager.REWIND_DISTANCE_MIN_IMPERIAL;

            rewindDistanceSummary.setText(Utils.closestUnitToDelta(lengthUnitProvider, startAltitude,
                    lengthUnitProvider.boxBaseValueToTarget(rewindDistance), SoloWheelFragment.getWheelDelta(context)).toString());
        }
    }

    /**
     * Reads the RTL altitude from the drone again and pushes it through onAltitudeUpdate.
     */
    private void refreshParams() {
        double altitude = Utils.getRtlAltitude(getDrone());

        onAltitudeUpdate(altitude);
    }

    @Override
    public void selectPane(int paneId) {
        super.selectPane(paneId);

        // Clears the activated state on the selected pane after super runs, so no pane on this
        // screen stays highlighted.
        if (selectedPane != null) {
            selectedPane.setActivated(false);
        }
    }
}
