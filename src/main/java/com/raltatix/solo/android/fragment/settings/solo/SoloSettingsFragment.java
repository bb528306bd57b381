/*
 * Fills in the SubSettingsFragment hooks for the Solo settings page. They name the layout to
 * inflate, the container ids for the master list and the detail page, the master fragment to
 * create, and the detail page each row id opens. SoloSettingsMasterFragment is the list. Its three
 * rows send clicks through settingsPaneClickListener to this fragment as host, which then calls
 * getDetailFragmentForPaneId.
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

/**
 * Solo settings: controller style, return home and Wi-Fi, each opening its own page.
 */
public class SoloSettingsFragment extends SubSettingsFragment {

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

    @Override
    protected SettingsDetailFragment getDetailFragmentForPaneId(int paneId) {
        // Row view ids double as pane ids, and each call builds a new page. Any other id returns
        // null, which openDetailPane treats as having no page.
        switch (paneId) {
            case R.id.solo_settings_controller_style_pane:
                return new SoloControllerStyleFragment();

            case R.id.solo_settings_return_home_pane:
                return new SoloReturnHomeSettingsDetailFragment();

            case R.id.solo_settings_wifi:
                return new SoloWifiSettingsFragment();

            default:
                return null;
        }
    }

    @Override
    protected SettingsMasterFragment getSettingsMasterFragment() {
        return new SoloSettingsMasterFragment();
    }

    @Override
    protected int getSubMasterFragmentId() {
        return R.id.solo_settings_master_pane;
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_settings_solo;
    }

    /**
     * The list of Solo settings panes.
     */
    public static class SoloSettingsMasterFragment extends SettingsMasterFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_solo_settings_master, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // All three rows share the base click listener, which selects the row and asks the
            // host to open the page for the row's id.
            view.findViewById(R.id.solo_settings_controller_style_pane).setOnClickListener(settingsPaneClickListener);
            view.findViewById(R.id.solo_settings_return_home_pane).setOnClickListener(settingsPaneClickListener);
            view.findViewById(R.id.solo_settings_wifi).setOnClickListener(settingsPaneClickListener);
        }

        @Override
        protected View getViewForPaneId(int paneId) {
            // Null before the view exists, so selectPane then only clears the previous selection.
            final View view = getView();
            return view == null ? null : view.findViewById(paneId);
        }
    }
}
