/*
 * Edits the drone's return-to-launch altitude with a horizontal wheel, writing the RTL_ALT flight
 * parameter in centimetres. onViewCreated builds the wheel for the unit system's range.
 * onDroneAttached loads the drone's current RTL altitude. When scrolling ends, the change is
 * logged to analytics and written by updateDistanceParameters. That method also broadcasts the new
 * value in metres so the summary screen updates without waiting for the parameter echo. While
 * started, PARAMETERS_RECEIVED broadcasts for RTL_ALT reload the wheel only when the reported
 * value differs from the shown one.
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
import com.raltatix.android.client.apis.VehicleApi;
import com.raltatix.services.android.lib.drone.property.Parameter;
import com.raltatix.services.android.lib.drone.property.Parameters;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.util.AppAnalytics;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;
import com.raltatix.solo.android.widget.spinnerWheel.EditWheelHorizontalView;
import com.raltatix.solo.android.widget.spinnerWheel.adapters.LengthWheelAdapter;

import java.util.ArrayList;
import java.util.List;

import org.beyene.sius.unit.length.LengthUnit;

public class SoloRtlAltitudeFragment extends SoloWheelFragment {

    /**
     * Converts between the metres shown in the app and the centimetres the RTL_ALT parameter uses,
     * e.g. 30 m is written as 3000.
     */
    public static int METERS_TO_CM_RATIO = 100;

    /**
     * The wheel bounds are 0 to 120 for metric and 0 to 400 for imperial, in the unit of each
     * system.
     */
    public static final int MIN_ALTITUDE_METRIC = 0;
    public static final int MAX_ALTITUDE_METRIC = 120;
    public static final int MIN_ALTITUDE_IMPERIAL = 0;
    public static final int MAX_ALTITUDE_IMPERIAL = 400;

    public static final int DEFAULT_LIMIT = 15;

    /**
     * Only the entry at RTL_ALTITUDE_VALUE_INDEX is read or written in this class.
     */
    private static final String[] RTL_ALTITUDE_PARAMS = {"RTL_ALT", "RTL_ALT_FINAL", "RTL_LOIT_TIME", "WP_YAW_BEHAVIOR", "LAND_SPEED"};
    private static final String ALTITUDE_NAME = "Altitude";
    private static final int RTL_ALTITUDE_PARAM_TYPE = 9; //MAV_PARAM_TYPE
    /**
     * Index 0 is RTL_ALT, the entry written and the one getRTLAltitudeParameterName returns.
     */
    private static final int RTL_ALTITUDE_VALUE_INDEX = 0; // Altitude Param index

    private static final IntentFilter filter = new IntentFilter();

    private AppAnalytics appAnalytics;

    static {
        filter.addAction("com.raltatix.services.android.lib.attribute.event.PARAMETERS_RECEIVED");
    }

    private EditWheelHorizontalView<LengthUnit> altitudePicker;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.services.android.lib.attribute.event.PARAMETERS_RECEIVED":
                    String paramName = intent.getStringExtra("com.raltatix.services.android.lib.attribute.event.extra.PARAMETER_NAME");
                    if (getRTLAltitudeParameterName().equals(paramName)) {
                        // Centimetres to metres, e.g. 2550 gives 25.5.
                        double paramValue = intent.getDoubleExtra("com.raltatix.services.android.lib.attribute.event.extra.PARAMETER_VALUE", 0) / METERS_TO_CM_RATIO;
                        double currentValue = Math.round(currentMaxAltValue * 10.0) / 10.0;
                        // Rounded to one decimal like the current value, e.g. 25.54 and 25.5
                        // compare equal, so the echo of the user's own write doesn't reset the
                        // wheel.
                        double newValue = Math.round((float) paramValue * 10.0) / 10.0;
                        if (currentValue != newValue) {
                            // The parameter is in metres, so metric bounds are passed regardless
                            // of the displayed unit.
                            loadDistanceParameters(paramValue, MIN_ALTITUDE_METRIC, MAX_ALTITUDE_METRIC, altitudePicker);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_solo_settings_rtl_altitude;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_return_home_altitude, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LengthUnitProvider lengthUnitProvider = getLengthUnitProvider();
        appAnalytics = getApplication().getAppAnalytics();
        final AppPreferences appPrefs = AppPreferences.getInstance(getContext());

        // IMPERIAL uses 0 to 400; any other unit system falls back to 0 to 120.
        switch (appPrefs.getUnitSystemType()) {
            case UnitSystem.IMPERIAL:
                startAltitude = MIN_ALTITUDE_IMPERIAL;
                endAltitude = MAX_ALTITUDE_IMPERIAL;
                break;

            default:
                startAltitude = MIN_ALTITUDE_METRIC;
                endAltitude = MAX_ALTITUDE_METRIC;
                break;
        }

        LengthWheelAdapter altitudeLimitAdapter = new LengthWheelAdapter(getContext(), R.layout.wheel_text_centered, R.id.wheel_text,
                null, lengthUnitProvider.boxTargetValue(startAltitude), lengthUnitProvider.boxTargetValue(endAltitude),
                null, wheelDelta);

        altitudePicker = (EditWheelHorizontalView<LengthUnit>) view.findViewById(R.id.solo_return_home_altitude_picker);
        altitudePicker.setViewAdapter(altitudeLimitAdapter);
        altitudePicker.addScrollListener(this);
    }

    @Override
    public void onScrollingEnded(EditWheelHorizontalView cardWheel, LengthUnit oldValue, LengthUnit newValue) {
        super.onScrollingEnded(cardWheel, oldValue, newValue);
        // appAnalytics is assigned in onViewCreated, so this relies on the view having been
        // created before any scroll can end.
        appAnalytics.track("RLT Altitude Set", ALTITUDE_NAME, newMaxAltValue);
        if (isAdded()) {
            displaySnackBar(getString(R.string.altitude_limit_update_notification, newValue.toString()));
        }
        updateDistanceParameters(getDrone(), newMaxAltValue);
    }

    @Override
    public void onStart() {
        super.onStart();
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    public void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        // The drone's RTL altitude in metres seeds the wheel, checked against the metric bounds.
        loadDistanceParameters(Utils.getRtlAltitude(drone), MIN_ALTITUDE_METRIC, MAX_ALTITUDE_METRIC, altitudePicker);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    @Override
    protected void updateDistanceParameters(Drone drone, float distance) {
        // With a null drone nothing is written and no refresh broadcast is sent.
        if (drone != null) {
            List<Parameter> parametersList = new ArrayList<>();
            // Writes only RTL_ALT, in centimetres, e.g. a distance of 30 m becomes 3000 with the
            // fixed parameter type.
            parametersList.add(new Parameter(RTL_ALTITUDE_PARAMS[RTL_ALTITUDE_VALUE_INDEX], distance * METERS_TO_CM_RATIO, RTL_ALTITUDE_PARAM_TYPE));
            Parameters parameters = new Parameters(parametersList);
            VehicleApi.getApi(drone).writeParameters(parameters);

            // Carries the value in metres; SoloReturnHomeSettingsMasterFragment passes it straight
            // to onAltitudeUpdate.
            getBroadcastManager().sendBroadcast(new Intent("com.raltatix.solo.android.action.REFRESH_ALTITUDE_PARAM")
                    .putExtra("com.raltatix.solo.android.EXTRA_ALTITUDE_PARAMETER_VALUE", distance));
        }
    }

    /**
     * Also used by SoloReturnHomeSettingsMasterFragment to pick the RTL altitude out of parameter
     * broadcasts.
     */
    public static String getRTLAltitudeParameterName() {
        return RTL_ALTITUDE_PARAMS[RTL_ALTITUDE_VALUE_INDEX];
    }
}
