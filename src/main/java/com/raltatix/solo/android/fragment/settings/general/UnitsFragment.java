/*
 * Lets the user choose metric or imperial units. The choice is saved to AppPreferences and, when a
 * drone is available, also sent to the controller through SoloConfigApi. The radio group is
 * checked from the stored preference before the listener is attached, so opening the screen sends
 * nothing. Only a user change writes the preference and issues the controller command, and the
 * command's outcome is only logged.
 */
package com.raltatix.solo.android.fragment.settings.general;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloConfigApi;
import com.raltatix.services.android.lib.model.AbstractCommandListener;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;

import timber.log.Timber;

public class UnitsFragment extends SettingsDetailFragment {

    private static final String SYSTEM = "Unit System";

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_settings_units;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_units, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppPreferences prefs = AppPreferences.getInstance(getContext());

        RadioGroup unitSystemScreen = (RadioGroup) view.findViewById(R.id.unit_system_selection_screen);
        int unitSystem = prefs.getUnitSystemType();
        // 1 = metric, 2 = imperial
        if(unitSystem == UnitSystem.METRIC){
            unitSystemScreen.check(R.id.metric_unit_toggle);
        }
        else{
            unitSystemScreen.check(R.id.imperial_unit_toggle);
        }

        unitSystemScreen.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Stays null for an unrecognised id, which skips both the preference write and the
                // controller update below.
                String unit = null;
                switch (checkedId){
                    case R.id.metric_unit_toggle:
                        unit = "metric";
                        prefs.setUnitSystemType(UnitSystem.METRIC);
                        break;

                    case R.id.imperial_unit_toggle:
                        unit = "imperial";
                        prefs.setUnitSystemType(UnitSystem.IMPERIAL);
                        break;
                }

                if(!TextUtils.isEmpty(unit)){
                    final Drone drone = getDrone();
                    // With no drone available, only the local preference changes and the
                    // controller is not told.
                    if(drone != null){
                        // The switch assigns unit more than once, so it is not effectively final.
                        // This final copy lets the anonymous listener use it in its log message.
                        final String selectedUnit = unit;
                        // The controller receives the lowercase name string, not the integer code
                        // stored locally.
                        SoloConfigApi.getApi(drone).updateControllerUnit(unit, new AbstractCommandListener() {
                            @Override
                            public void onSuccess() {
                                Timber.i("Setting controller unit to %s", selectedUnit);
                            }

                            @Override
                            public void onError(int executionError) {
                                Timber.e("Unable to update controller unit: %d", executionError);
                            }

                            @Override
                            public void onTimeout() {
                                Timber.e("Timed out while attempting to update the controller unit.");
                            }
                        });
                    }
                }
            }
        });

    }
}
