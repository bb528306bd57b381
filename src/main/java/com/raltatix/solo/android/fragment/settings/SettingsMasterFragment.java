package com.raltatix.solo.android.fragment.settings;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import com.raltatix.solo.android.fragment.base.BaseFragment;
import com.raltatix.solo.android.util.AppPreferences;

/**
 * The list of panes of SettingsActivity or of a SubSettingsFragment. A click on a pane selects it
 * and asks the host (the parent fragment, else the activity) to open its detail.
 */
public abstract class SettingsMasterFragment extends BaseFragment {

    /**
     * Implemented by the hosts of a master list.
     */
    public interface PaneHost {
        void openDetailPane(int paneId);
    }

    protected AppPreferences appPrefs;

    protected View selectedPane;

    protected final View.OnClickListener settingsPaneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int paneId = v.getId();
            selectPane(paneId);

            final Fragment parent = getParentFragment();
            if (parent instanceof PaneHost) {
                ((PaneHost) parent).openDetailPane(paneId);
            } else if (getActivity() instanceof PaneHost) {
                ((PaneHost) getActivity()).openDetailPane(paneId);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appPrefs = AppPreferences.getInstance(context);
    }

    /**
     * Marks the pane's row as the selected one. An id without a row clears the selection.
     */
    public void selectPane(int paneId) {
        if (selectedPane != null) {
            selectedPane.setActivated(false);
        }

        selectedPane = getViewForPaneId(paneId);
        if (selectedPane != null) {
            selectedPane.setActivated(true);
        }
    }

    protected abstract View getViewForPaneId(int paneId);
}
