/*
 * Supplies the advanced settings screen to the base sub-settings class: its layout, the ids of its
 * sliding, master and detail panes, its title, a fresh AdvancedSettingsMasterFragment as the
 * master list, and the detail fragment for a given pane id.
 */
package com.raltatix.solo.android.fragment.settings.general.advanced;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.fragment.settings.SettingsMasterFragment;
import com.raltatix.solo.android.fragment.settings.SubSettingsFragment;

public class AdvancedSettingsFragment extends SubSettingsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_solo, container, false);
    }

    @Override
    protected int getSubSlidePaneId() {
        return R.id.solo_settings_screen;
    }

    @Override
    protected int getSubDetailFragmentId() {
        return R.id.solo_settings_detail_pane;
    }

    /**
     * Only the power-compliant pane id yields a detail fragment, a new PowerCompliantFragment each
     * call; every other id returns null.
     */
    @Override
    protected SettingsDetailFragment getDetailFragmentForPaneId(int paneId) {
        PowerCompliantFragment fragment;
        switch (paneId) {
            case R.id.settings_power_compliant_pane:
                fragment = new PowerCompliantFragment();
                break;

            default:
                fragment = null;
                break;
        }

        return fragment;
    }

    @Override
    protected SettingsMasterFragment getSettingsMasterFragment() {
        return new AdvancedSettingsMasterFragment();
    }

    @Override
    protected int getSubMasterFragmentId() {
        return R.id.solo_settings_master_pane;
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_advance_info;
    }
}
