package com.raltatix.solo.android.fragment.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A settings page that is itself a master list with detail pages, in the sub slide pane: the
 * master container and the detail container are its children and one of them shows at a time.
 * Its arguments may name the pane to select ("extra_sub_settings_selected_pane_id") and whether
 * to open its detail ("extra_sub_settings_open_detail_pane").
 */
public abstract class SubSettingsFragment extends SettingsDetailFragment implements SettingsMasterFragment.PaneHost {

    public static final String EXTRA_SUB_SETTINGS_SELECTED_PANE_ID = "extra_sub_settings_selected_pane_id";
    public static final String EXTRA_SUB_SETTINGS_OPEN_DETAIL_PANE = "extra_sub_settings_open_detail_pane";

    private boolean argumentsApplied;

    protected abstract int getSubSlidePaneId();

    protected abstract int getSubDetailFragmentId();

    protected abstract SettingsDetailFragment getDetailFragmentForPaneId(int paneId);

    protected abstract SettingsMasterFragment getSettingsMasterFragment();

    protected abstract int getSubMasterFragmentId();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored page keeps its restored panes.
        argumentsApplied = savedInstanceState != null;

        final FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(getSubMasterFragmentId()) == null) {
            fm.beginTransaction().add(getSubMasterFragmentId(), getSettingsMasterFragment()).commit();
        }
        showDetailPane(fm.findFragmentById(getSubDetailFragmentId()) != null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The master's rows exist from here on, so the requested pane can be selected.
        final Bundle args = getArguments();
        if (!argumentsApplied && args != null && args.containsKey(EXTRA_SUB_SETTINGS_SELECTED_PANE_ID)) {
            final int paneId = args.getInt(EXTRA_SUB_SETTINGS_SELECTED_PANE_ID);
            final SettingsMasterFragment master = (SettingsMasterFragment) getChildFragmentManager()
                    .findFragmentById(getSubMasterFragmentId());
            if (master != null) {
                master.selectPane(paneId);
            }

            if (args.getBoolean(EXTRA_SUB_SETTINGS_OPEN_DETAIL_PANE)) {
                openDetailPane(paneId);
            }
        }
        argumentsApplied = true;
    }

    /**
     * Shows the pane's detail page in place of the master list. A pane without a page does
     * nothing.
     */
    @Override
    public void openDetailPane(int paneId) {
        final SettingsDetailFragment detailFragment = getDetailFragmentForPaneId(paneId);
        if (detailFragment == null) {
            return;
        }

        getChildFragmentManager().beginTransaction()
                .replace(getSubDetailFragmentId(), detailFragment)
                .commitAllowingStateLoss();
        showDetailPane(true);
    }

    /**
     * The open detail page handles back first. Otherwise an open detail page is closed and the
     * master list shown again. Returns false when there was nothing to close.
     */
    @Override
    public boolean onBackPressed() {
        final FragmentManager fm = getChildFragmentManager();
        final Fragment detailFragment = fm.findFragmentById(getSubDetailFragmentId());
        if (detailFragment == null) {
            return false;
        }

        if (detailFragment instanceof SettingsDetailFragment
                && ((SettingsDetailFragment) detailFragment).onBackPressed()) {
            return true;
        }

        fm.beginTransaction().remove(detailFragment).commitNowAllowingStateLoss();
        showDetailPane(false);
        return true;
    }

    private void showDetailPane(boolean show) {
        final View slidePane = getView() == null ? null : getView().findViewById(getSubSlidePaneId());
        if (slidePane == null) {
            return;
        }

        slidePane.findViewById(getSubMasterFragmentId()).setVisibility(show ? View.GONE : View.VISIBLE);
        slidePane.findViewById(getSubDetailFragmentId()).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
