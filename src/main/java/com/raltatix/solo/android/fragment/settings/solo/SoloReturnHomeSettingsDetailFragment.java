/*
 * Builds the return-home settings screen as a master list beside a detail area, using a layout
 * inflated here. The id getters name the slide pane, master container and detail container inside
 * that layout. getSettingsMasterFragment supplies the list, and getDetailFragmentForPaneId turns a
 * chosen pane's id into the matching detail fragment.
 */
package com.raltatix.solo.android.fragment.settings.solo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.fragment.settings.SettingsMasterFragment;
import com.raltatix.solo.android.fragment.settings.SubSettingsFragment;

public class SoloReturnHomeSettingsDetailFragment extends SubSettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_solo_return, parent, false);
    }

    @Override
    protected int getSubSlidePaneId() {
        return R.id.solo_return_settings_screen;
    }

    @Override
    protected int getSubDetailFragmentId() {
        return R.id.solo_return_settings_detail;
    }

    @Override
    protected SettingsDetailFragment getDetailFragmentForPaneId(int paneId) {
        // Stays null for any pane id the switch does not list, so an unknown id yields no detail
        // fragment.
        SettingsDetailFragment detailFragment = null;
        // Four pane ids are mapped: behavior, location, rewind distance and return altitude. Each
        // call creates a new fragment instance rather than reusing one.
        switch (paneId){
            case R.id.solo_return_home_behavior_pane:
                detailFragment = new SoloReturnBehaviorSettingsFragment();
                break;

            case R.id.solo_return_home_location_pane:
                detailFragment = new SoloReturnLocationSettingsFragment();
                break;

            case R.id.solo_rewind_distance_pane:
                detailFragment = new SoloRewindDistanceSettingsFragment();
                break;

            case R.id.solo_return_home_altitude_pane:
                detailFragment = new SoloRtlAltitudeFragment();
                break;
        }

        return detailFragment;
    }

    @Override
    protected SettingsMasterFragment getSettingsMasterFragment() {
        // A new master fragment is returned on every call.
        return new SoloReturnHomeSettingsMasterFragment();
    }

    @Override
    protected int getSubMasterFragmentId() {
        return R.id.solo_return_settings_master;
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_return_home;
    }
}
