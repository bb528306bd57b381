package com.raltatix.solo.android.fragment.settings;

import android.support.annotation.StringRes;

import com.raltatix.solo.android.fragment.base.BaseFragment;

/**
 * A settings page shown in the detail pane of SettingsActivity or of a SubSettingsFragment.
 */
public abstract class SettingsDetailFragment extends BaseFragment {

    @StringRes
    public abstract int getSettingDetailTitle();

    /**
     * Returns true when the page handled the back press itself. By default it leaves it to the
     * host, which closes the detail pane.
     */
    public boolean onBackPressed() {
        return false;
    }
}
