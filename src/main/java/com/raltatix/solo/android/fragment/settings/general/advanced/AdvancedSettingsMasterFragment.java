/*
 * Shows the advanced settings list, with a switch for advanced flight modes kept in app
 * preferences and a pane that shows the current Tx power compliance country. While a drone is
 * attached, a broadcast receiver listens for the filter's actions. It re-checks the switch when
 * the Solo button settings change, refreshes the country label when that preference changes, and
 * re-evaluates whether the country pane is enabled on link or connection changes. onDroneAttached
 * refreshes all three and then registers the receiver, and onDroneDetached unregisters it. Those
 * refreshes use the preferences and views set in onViewCreated, so that must run first.
 */
package com.raltatix.solo.android.fragment.settings.general.advanced;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.utils.TxPowerComplianceCountries;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloButtonSetting;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.fragment.settings.SettingsMasterFragment;
import com.raltatix.solo.android.fragment.settings.solo.SoloPresetButtonFragment;
import com.raltatix.solo.android.util.AppAnalytics;
import com.raltatix.solo.android.util.AppPreferences;

public class AdvancedSettingsMasterFragment extends SettingsMasterFragment {
    /**
     * Built once and shared by every instance; its actions are exactly the cases the receiver
     * switches on.
     */
    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_BUTTON_SETTINGS_UPDATED");
        filter.addAction("pref_tx_power_compliant_country");
        filter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_BUTTON_SETTINGS_UPDATED":
                    updateAdvancedToggles();
                    break;

                case "pref_tx_power_compliant_country":
                    // The label is refreshed from the stored preference, not from anything carried
                    // in the intent.
                    setTxPowerComplianceCountry(appPrefs.getTxPowerCompliantCountry());
                    break;

                // Wi-Fi disconnect and both connection state events share one path, since each can
                // change whether the link is up.
                case "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED":
                    setTxPowerPaneEnabled();
                    break;

            }
        }
    };

    private AppPreferences appPrefs;
    private AppAnalytics appAnalytics;

    private SwitchCompat advancedFlightModesToggle;
    private View powerCompliantPane;
    private TextView txPowerCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_advanced, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appPrefs = AppPreferences.getInstance(getContext());
        appAnalytics = getApplication().getAppAnalytics();

        final Context context = getContext();
        final FragmentManager childFragmentManager = getChildFragmentManager();

        advancedFlightModesToggle = (SwitchCompat) view.findViewById(R.id.enabled_advanced_flights_toggle);
        advancedFlightModesToggle.setChecked(appPrefs.areAdvancedFlightModesEnabled());

        View advancedFlightModesPane = view.findViewById(R.id.settings_advance_flight_modes_pane);
        advancedFlightModesPane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is flipped before it is read, so isAdvanced is the new state that
                // gets stored and tracked.
                advancedFlightModesToggle.toggle();
                final boolean isAdvanced = advancedFlightModesToggle.isChecked();
                appPrefs.setAdvancedFlightModes(isAdvanced);
                appAnalytics.track("Advanced Flight Modes Set", "enabled", isAdvanced);

                final String title = getString(R.string.settings_advanced_warning_title);
                // Turning the modes off also strips them from the shot presets on the drone;
                // turning them on only shows a warning.
                if (!isAdvanced) {
                    // If disabling, then remove the advanced flight modes from the shot presets.
                    SoloPresetButtonFragment.disableSololinkAdvancedFlightModes(getDrone());
                } else {
                    // Open a warning dialog here.
                    final OkDialog warningDialog = OkDialog.newInstance(context, title, getString(R.string.settings_advanced_warning_body));
                    warningDialog.show(childFragmentManager, title);
                }
            }
        });

        powerCompliantPane = view.findViewById(R.id.settings_power_compliant_pane);
        // This pane's id is the one AdvancedSettingsFragment maps to a PowerCompliantFragment, and
        // it uses the base class's shared pane listener.
        powerCompliantPane.setOnClickListener(settingsPaneClickListener);

        txPowerCountry = (TextView) view.findViewById(R.id.tx_power_country);
    }

    @Override
    protected View getViewForPaneId(int paneId) {
        // No pane view is looked up here; every id gives null.
        return null;
    }

    private void updateAdvancedToggles() {
        updateAdvancedToggle(4);
        updateAdvancedToggle(5);
    }

    // Only button types 4 and 5 are checked for advanced presets.
    private void updateAdvancedToggle(int buttonType) {
        // Any other type returns at once, so only the two advanced-capable buttons are inspected.
        if (buttonType != 4 && buttonType != 5)
            return;

        SoloState soloLinkState = getSoloState();
        if (soloLinkState == null)
            return;

        SoloButtonSetting buttonSetting = soloLinkState.getButtonSetting(buttonType);
        if (buttonSetting == null)
            return;

        SoloPresetButtonFragment.PresetButton presetButton = SoloPresetButtonFragment.PresetButton.getPresetButton(
                buttonSetting.getShotType(), buttonSetting.getFlightMode());
        // This can only turn the switch on, never off. For example, if button 4 holds an advanced
        // preset while the preference is false, the switch becomes checked and the preference is
        // set to true. A non-advanced or unknown preset leaves both unchanged.
        if (presetButton != null && presetButton.isAdvanced()) {
            advancedFlightModesToggle.setChecked(true);
            appPrefs.setAdvancedFlightModes(true);
        }
    }

    @Override
    public void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);

        updateAdvancedToggles();
        setTxPowerComplianceCountry(appPrefs.getTxPowerCompliantCountry());
        setTxPowerPaneEnabled();
        // Registering only after the initial refresh means the receiver starts from views that
        // already match the current state.
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    /**
     * Maps a stored country name to its display name. valueOf throws IllegalArgumentException for
     * a name that is not a TxPowerComplianceCountries constant, and that case shows the "other"
     * label instead.
     */
    public void setTxPowerComplianceCountry(String country) {
        String prettyName;
        try {
            prettyName = TxPowerComplianceCountries.valueOf(country).getPrettyName();
        } catch (IllegalArgumentException e) {
            prettyName = getString(R.string.other_label);
        }
        txPowerCountry.setText(prettyName);
    }

    @Override
    public void onDroneDetached() {
        super.onDroneDetached();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * The pane is enabled only when a drone is attached and the link reports connected; with no
     * drone it is always disabled.
     */
    private void setTxPowerPaneEnabled() {
        final Drone drone = getDrone();
        if(drone == null){
            powerCompliantPane.setEnabled(false);
        }
        else {
            powerCompliantPane.setEnabled(isLinkConnected());
        }
    }
}
