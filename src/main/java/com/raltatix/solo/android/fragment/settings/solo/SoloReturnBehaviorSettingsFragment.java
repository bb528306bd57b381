/*
 * Shows a radio group of return-home behaviors and keeps it in step with the ReturnHomeManager
 * that the shot manager supplies once a drone is attached. Each radio button's tag holds its
 * preference number as a string. A selection change parses the checked button's tag and passes it
 * to the manager. updateUI goes the other way, checking the button whose tag matches the manager's
 * current value. Until a drone attaches, the manager stays null, so selections are not sent
 * anywhere.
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

public class SoloReturnBehaviorSettingsFragment extends SettingsDetailFragment {

    /**
     * Null until onDroneAttached runs; the listener and updateUI both check it before use.
     */
    private ReturnHomeManager returnHomeManager;

    private RadioGroup optionsGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_return_behavior, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        optionsGroup = (RadioGroup) view.findViewById(R.id.solo_return_home_behavior_radio_group);
        optionsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if(returnHomeManager != null){
                    View checkedButton = optionsGroup.findViewById(optionsGroup.getCheckedRadioButtonId());
                    // The tag must be a String holding an integer, for example "2" becomes
                    // preference 2.
                    int newPref = Integer.parseInt((String) checkedButton.getTag());
                    returnHomeManager.setReturnPreference(newPref);
                }
            }
        });
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_solo_settings_return_behavior;
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        returnHomeManager = getShotManager().getReturnHomeManager();
        updateUI();
    }

    /**
     * Checking the button here also fires the change listener, which sends the same value back to
     * the manager.
     */
    protected void updateUI(){
        if(returnHomeManager != null){
            int currentSetting = returnHomeManager.getReturnPreference();
            // The int is turned back into the tag's text form, for example 2 becomes "2", so the
            // lookup matches the String tag.
            RadioButton currentButton = (RadioButton) optionsGroup.findViewWithTag(String.valueOf(currentSetting));
            currentButton.setChecked(true);
        }
    }
}
