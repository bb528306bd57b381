/*
 * Lets the user choose where the drone returns to, using a radio group whose buttons carry their
 * ReturnHomeManager location constant as a string tag. onDroneAttached fetches the manager and
 * checks the button whose tag matches the stored preference. A change in the group parses the
 * checked button's tag back to an int and stores it.
 */
package com.raltatix.solo.android.fragment.settings.solo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.service.ReturnHomeManager;

public class SoloReturnLocationSettingsFragment extends SettingsDetailFragment {

    private ReturnHomeManager returnHomeManager;
    private RadioGroup optionsGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_return_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        optionsGroup = (RadioGroup) view.findViewById(R.id.solo_return_home_location_radio_group);
        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(returnHomeManager != null) {
                    // The checked button's tag must be a decimal integer string, e.g. "1", or
                    // parseInt throws.
                    View selectedRadioButton = optionsGroup.findViewById(optionsGroup.getCheckedRadioButtonId());
                    int returnLocation = Integer.parseInt((String) selectedRadioButton.getTag());

                    returnHomeManager.setReturnLocationPreference(returnLocation);
                }
            }
        });
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_solo_settings_return_location;
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        returnHomeManager = getShotManager().getReturnHomeManager();
        updateUI();
    }

    /**
     * Looks the button up by the preference's string form. Checking it fires the group listener,
     * which stores the same value again.
     */
    protected void updateUI(){
        if(returnHomeManager != null){
            int returnLocationPref = returnHomeManager.getReturnLocationPreference();

            RadioButton radioButton = (RadioButton) optionsGroup.findViewWithTag(String.valueOf(returnLocationPref));
            radioButton.setChecked(true);
        }
    }
}
