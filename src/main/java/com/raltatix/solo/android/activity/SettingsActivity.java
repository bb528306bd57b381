/*
 * Runs settings as a list of panes and a detail container that share the screen, with
 * showDetailPane making exactly one of them visible. Intent extras are applied once, in onStart,
 * selecting a pane and optionally opening its detail page with the intent's arguments merged into
 * it. Detail pages are built new for each pane id. For the GoPro pane, the page depends on the
 * stored camera model and on requests made through GoproPrefs. Back presses and activity results
 * go to the current detail page first.
 */
package com.raltatix.solo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.appstate.SoloApp;
import com.raltatix.solo.android.fragment.login.LoginWrapperFragment;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.fragment.settings.SettingsMasterFragment;
import com.raltatix.solo.android.fragment.settings.general.MapProviderFragment;
import com.raltatix.solo.android.fragment.settings.general.UnitsFragment;
import com.raltatix.solo.android.fragment.settings.general.advanced.AdvancedSettingsFragment;
import com.raltatix.solo.android.fragment.settings.gopro.CameraModelFragment;
import com.raltatix.solo.android.fragment.settings.gopro.GoProCameraModeFragment;
import com.raltatix.solo.android.fragment.settings.gopro.GoProCameraSettingsFragment;
import com.raltatix.solo.android.fragment.settings.gopro.GoproPrefs;
import com.raltatix.solo.android.fragment.settings.solo.SoloSettingsFragment;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.gopro.GoproCache;
import com.raltatix.solo.android.util.gopro.constants.CameraVideoMode;

/**
 * Settings: a list of panes and, in place of the list, the detail page of the chosen pane. The
 * intent may name the pane to select ("extra_settings_selected_pane_id"), whether to open its
 * detail ("extra_settings_open_detail_pane") and the detail page's arguments
 * ("extra_settings_arguments"). It also hosts the GoPro pages.
 */
public class SettingsActivity extends BaseActivity implements SettingsMasterFragment.PaneHost, GoproPrefs.GoproPrefListener {

    public static final String EXTRA_SETTINGS_SELECTED_PANE_ID = "extra_settings_selected_pane_id";
    /**
     * Read with getBoolean, so a missing extra means the detail page stays closed.
     */
    public static final String EXTRA_SETTINGS_OPEN_DETAIL_PANE = "extra_settings_open_detail_pane";
    public static final String EXTRA_SETTINGS_ARGUMENTS = "extra_settings_arguments";

    /**
     * Set once the extras are applied, or when the activity is recreated, so later onStart calls
     * never select the pane again.
     */
    private boolean extrasApplied;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        titleView = (TextView) findViewById(R.id.settings_title);

        final FragmentManager fm = getSupportFragmentManager();
        // A list fragment that is already present means the activity was recreated, and its extras
        // were handled in the earlier instance.
        if (fm.findFragmentById(R.id.settings_master_pane) == null) {
            fm.beginTransaction().add(R.id.settings_master_pane, new SettingsMenuFragment()).commit();
        } else {
            extrasApplied = true;
        }
        // The visible side follows whether a detail page was restored, so a recreated screen shows
        // the same side as before.
        showDetailPane(fm.findFragmentById(R.id.settings_detail_pane) != null);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The list's rows exist from here on, so the requested pane can be selected.
        final Bundle extras = getIntent().getExtras();
        // Example: with the units pane id and open-detail true, the units row is selected and
        // UnitsFragment opens; without open-detail, getBoolean gives false and only the row is
        // selected.
        if (!extrasApplied && extras != null && extras.containsKey(EXTRA_SETTINGS_SELECTED_PANE_ID)) {
            final int paneId = extras.getInt(EXTRA_SETTINGS_SELECTED_PANE_ID);
            final SettingsMasterFragment master = (SettingsMasterFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.settings_master_pane);
            // When no list fragment is found in the master container, selecting the row is
            // skipped, but the detail page can still open.
            if (master != null) {
                master.selectPane(paneId);
            }

            if (extras.getBoolean(EXTRA_SETTINGS_OPEN_DETAIL_PANE)) {
                openDetailPane(paneId);
            }
        }
        extrasApplied = true;
    }

    @Override
    public void openDetailPane(int paneId) {
        final Fragment detailFragment = getDetailFragmentForPaneId(paneId);
        if (detailFragment == null) {
            return;
        }

        // Intent arguments go only to the pane that the intent selected; any other pane id keeps
        // the page's own arguments.
        final Bundle arguments = getIntent().getBundleExtra(EXTRA_SETTINGS_ARGUMENTS);
        if (arguments != null && paneId == getIntent().getIntExtra(EXTRA_SETTINGS_SELECTED_PANE_ID, View.NO_ID)) {
            // Arguments the page already has, such as ARG_FROM_SETTINGS on the login page, are
            // kept, and intent keys with the same name replace them.
            final Bundle detailArguments = detailFragment.getArguments() == null ? new Bundle() : detailFragment.getArguments();
            detailArguments.putAll(arguments);
            detailFragment.setArguments(detailArguments);
        }
        showDetail(detailFragment);
    }

    /**
     * Each call builds a new page, so reopening a pane starts from fresh state; an unknown id
     * gives null, and openDetailPane then does nothing.
     */
    private Fragment getDetailFragmentForPaneId(int paneId) {
        switch (paneId) {
            case R.id.settings_profile_pane: {
                final Fragment loginWrapper = new LoginWrapperFragment();
                final Bundle args = new Bundle();
                args.putBoolean(LoginWrapperFragment.ARG_FROM_SETTINGS, true);
                loginWrapper.setArguments(args);
                return loginWrapper;
            }

            case R.id.settings_units_pane:
                return new UnitsFragment();

            case R.id.settings_map_provider_pane:
                return new MapProviderFragment();

            case R.id.settings_advanced_pane:
                return new AdvancedSettingsFragment();

            case R.id.settings_solo_pane:
                return new SoloSettingsFragment();

            case R.id.settings_gopro_pane:
                // The GoPro pages read their choices from the settings cache, filled here from
                // the CSV assets of both video modes (once per process).
                final GoproCache goproCache = ((SoloApp) getApplication()).getGoproCache();
                for (CameraVideoMode videoMode : CameraVideoMode.values()) {
                    goproCache.parseGoproCameraSettingsCSV(videoMode);
                }
                // The GoPro pane always opens on the settings page, or on the model page when no
                // camera model is stored.
                return getGoproPage(GoproPrefs.CAMERA_SETTINGS);

            default:
                return null;
        }
    }

    /**
     * The settings page needs a camera model: without one the model page stands in for it.
     */
    private Fragment getGoproPage(@GoproPrefs.PrefTypes int cameraPref) {
        if (cameraPref == GoproPrefs.CAMERA_MODE) {
            return new GoProCameraModeFragment();
        }

        return AppPreferences.getInstance(getApplicationContext()).getGoproCameraModel() == null
                ? new CameraModelFragment() : new GoProCameraSettingsFragment();
    }

    @Override
    public void switchToGoproPref(@GoproPrefs.PrefTypes int cameraPref) {
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.settings_detail_pane);
        final Fragment page = getGoproPage(cameraPref);
        // The page is replaced only when its class differs; for example, a CAMERA_SETTINGS request
        // while GoProCameraSettingsFragment is shown leaves that page and its state in place.
        if (current == null || current.getClass() != page.getClass()) {
            showDetail(page);
        }
    }

    private void showDetail(Fragment detailFragment) {
        // commitAllowingStateLoss lets the switch happen even after the activity's state has been
        // saved; the change is then not restored with it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_detail_pane, detailFragment)
                .commitAllowingStateLoss();
        showDetailPane(true);
        // A SettingsDetailFragment supplies its own title; any other page gets the GoPro label.
        titleView.setText(detailFragment instanceof SettingsDetailFragment
                ? ((SettingsDetailFragment) detailFragment).getSettingDetailTitle()
                : R.string.label_settings_gopro);
    }

    private void showDetailPane(boolean show) {
        findViewById(R.id.settings_master_pane).setVisibility(show ? View.GONE : View.VISIBLE);
        findViewById(R.id.settings_detail_pane).setVisibility(show ? View.VISIBLE : View.GONE);
        // Only hiding resets the title; when the detail is shown, showDetail sets it.
        if (!show) {
            titleView.setText(R.string.label_settings);
        }
    }

    /**
     * The open detail page handles back first; otherwise it is closed and the list shown again.
     * With the list showing, back leaves settings.
     */
    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment detailFragment = fm.findFragmentById(R.id.settings_detail_pane);
        // No detail page means the list is showing, so back leaves the activity.
        if (detailFragment == null) {
            super.onBackPressed();
            return;
        }

        if (detailFragment instanceof SettingsDetailFragment
                && ((SettingsDetailFragment) detailFragment).onBackPressed()) {
            return;
        }

        // Removing the page at once means the next back press finds an empty detail container and
        // leaves settings.
        fm.beginTransaction().remove(detailFragment).commitNowAllowingStateLoss();
        showDetailPane(false);
    }

    /**
     * Facebook's and Google's sign-in results come back to this activity under plain request codes,
     * so they are handed down to the profile pane's login pages.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.settings_detail_pane);
        // Only the login wrapper receives results here; with any other page open, they are
        // ignored.
        if (detailFragment instanceof LoginWrapperFragment) {
            detailFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Signs the user out and shows the sign-in page in place of the profile.
     */
    public void logout() {
        ParseUser.logOut();

        final Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.settings_detail_pane);
        // With the profile page open it switches to its sign-in form; otherwise only the sign-out
        // happens.
        if (detailFragment instanceof LoginWrapperFragment) {
            ((LoginWrapperFragment) detailFragment).setToSignIn();
        }
    }

    /**
     * The list of settings panes.
     */
    public static class SettingsMenuFragment extends SettingsMasterFragment {

        /**
         * Every id here must exist in fragment_settings_master; otherwise findViewById returns
         * null and setting its listener throws.
         */
        private static final int[] PANE_IDS = {R.id.settings_profile_pane, R.id.settings_units_pane,
                R.id.settings_map_provider_pane, R.id.settings_advanced_pane, R.id.settings_solo_pane,
                R.id.settings_gopro_pane};

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_settings_master, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            for (int paneId : PANE_IDS) {
                // Every row shares the click listener inherited from SettingsMasterFragment.
                view.findViewById(paneId).setOnClickListener(settingsPaneClickListener);
            }
        }

        @Override
        protected View getViewForPaneId(int paneId) {
            // getView is null before the view is created and after it is destroyed, so lookups in
            // that time return null.
            final View view = getView();
            return view == null ? null : view.findViewById(paneId);
        }
    }
}
