/*
 * Lists every TxPowerComplianceCountries value as a radio list and lets the user choose the Tx
 * power compliance country. A click goes through the adapter. If the drone reports that it is
 * armed, only an OK warning is shown. Otherwise a yes/no dialog is shown, and yes stores the
 * country name in preferences, tracks it, and sends it to the drone through SoloConfigApi.
 * Dismissing either dialog re-syncs the radio selection from the stored preference, so a refused
 * or blocked pick visibly reverts. While a drone is attached, a receiver re-syncs the selection
 * when the preference changes and backs out of the parent screen when the link or drone
 * disconnects.
 */
package com.raltatix.solo.android.fragment.settings.general.advanced;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloConfigApi;
import com.raltatix.android.client.utils.TxPowerComplianceCountries;
import com.raltatix.services.android.lib.drone.property.State;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.dialogs.OkDialog;
import com.raltatix.solo.android.fragment.dialogs.YesNoDialog;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;
import com.raltatix.solo.android.fragment.settings.SubSettingsFragment;
import com.raltatix.solo.android.util.AppAnalytics;
import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.Utils;
import com.raltatix.solo.android.widget.RadioRecyclerViewAdapter;

import java.lang.ref.WeakReference;

public class PowerCompliantFragment extends SettingsDetailFragment {
    /**
     * Shared by all instances; it covers only the preference change and the two disconnect events
     * the receiver handles.
     */
    private static final IntentFilter filter = new IntentFilter();

    static {
        filter.addAction("pref_tx_power_compliant_country");
        filter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
        filter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
    }

    private AppAnalytics appAnalytics;
    private AppPreferences appPrefs;

    private PowerCompliantAdapter adapter;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case "pref_tx_power_compliant_country":
                    updateSelectedCountry();
                    break;

                case "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED":
                    // A disconnect leaves this detail pane by asking the parent to go back, but
                    // only when the parent is a SubSettingsFragment.
                    final Fragment parentFragment = getParentFragment();
                    if(parentFragment instanceof SubSettingsFragment){
                        ((SubSettingsFragment) parentFragment).onBackPressed();
                    }
                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_power_compliant, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appAnalytics = getApplication().getAppAnalytics();
        appPrefs = AppPreferences.getInstance(getContext());

        RecyclerView countriesRecyclerView = (RecyclerView) view.findViewById(R.id.power_countries_list);
        adapter = new PowerCompliantAdapter(this, TxPowerComplianceCountries.values());
        countriesRecyclerView.setAdapter(adapter);
        countriesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_power_compliant_country;
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        updateSelectedCountry();
        getBroadcastManager().registerReceiver(receiver, filter);
    }

    @Override
    protected void onDroneDetached() {
        super.onDroneDetached();
        getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * Without a drone nothing is sent and only the stored preference changes. The request passes a
     * null callback, so its outcome is not observed here.
     */
    private static void updateTxPowerComplianceCountry(Drone drone, TxPowerComplianceCountries compliantCountry){
        if(drone == null)
            return;

        SoloConfigApi.getApi(drone).updateTxPowerComplianceCountry(compliantCountry, null);
    }

    private void updateSelectedCountry(){
        updateSelectedCountry(PowerCompliantFragment.this);
    }

    /**
     * This static form lets the dialog listeners, which live in the static adapter, re-sync a
     * specific fragment. The adapter check covers a call made before onViewCreated has created the
     * adapter.
     */
    private static void updateSelectedCountry(PowerCompliantFragment fragment){
        AppPreferences appPrefs = fragment.appPrefs;
        if (fragment.adapter != null) {
            String countryCode = appPrefs.getTxPowerCompliantCountry();
            fragment.adapter.updateSelectedItem(countryCode);
        }
    }

    /**
     * Holds the fragment only through a WeakReference and reads its preferences, analytics, drone
     * and child fragment manager at click time.
     */
    private static class PowerCompliantAdapter extends RadioRecyclerViewAdapter {

        private TxPowerComplianceCountries[] countries;
        private WeakReference<PowerCompliantFragment> fragmentRef;

        public PowerCompliantAdapter(PowerCompliantFragment fragment, TxPowerComplianceCountries[] countries) {
            super(fragment.getContext());
            this.fragmentRef = new WeakReference<>(fragment);
            this.countries = countries;
        }

        @Override
        public void onItemClicked(int position) {
            // Clicking the row that is already selected does nothing: no dialog and no change.
            if(position == selectedItem)
                return;

            super.onItemClicked(position);

            final PowerCompliantFragment fragment = fragmentRef.get();
            final Context context = fragment.getContext();
            final AppPreferences appPrefs = fragment.appPrefs;
            final AppAnalytics appAnalytics = fragment.appAnalytics;

            final String title = context.getString(R.string.settings_eu_tx_compliant_warning_title);
            // Rows follow the order of values(), which is also ordinal order. Row 2 is therefore
            // the constant with ordinal 2, which is what updateSelectedItem relies on to map back.
            final TxPowerComplianceCountries selectedCountry = countries[position];
            final Drone drone = fragment.getDrone();
            // With no drone, or no state attribute, the drone is treated as not armed and the
            // yes/no path is taken.
            final State droneState = drone == null ? null
                    : drone.getAttribute("com.raltatix.services.android.lib.attribute.STATE");
            // While armed, the choice is never applied; dismissing the warning restores the stored
            // selection.
            if(droneState != null && droneState.isArmed()){
                final OkDialog warningDialog = OkDialog.newInstance(context, title,
                        context.getString(R.string.label_eu_tx_power_warning), new OkDialog.Listener() {
                            @Override
                            public void onOk() {}

                            @Override
                            public void onCancel() {}

                            @Override
                            public void onDismiss() {
                                updateSelectedCountry(fragment);
                            }
                        });

                Utils.showDialog(warningDialog, fragment.getChildFragmentManager(), title,  true);
            }
            else {
                final YesNoDialog warningDialog = YesNoDialog.newInstance(context, title,
                        context.getString(R.string.settings_eu_tx_compliant_warning_body),
                        new YesNoDialog.Listener() {
                            @Override
                            public void onYes() {
                                // The constant's name is what gets stored, and updateSelectedItem
                                // and the master label both resolve it back with valueOf.
                                final String countryCode = selectedCountry.name();
                                appAnalytics.track("EU Tx Power Compliant", "enabled", countryCode);
                                appPrefs.setTxPowerCompliantCountry(countryCode);
                                updateTxPowerComplianceCountry(drone, selectedCountry);
                            }

                            @Override
                            public void onNo() {

                            }

                            @Override
                            public void onDismiss() {
                                updateSelectedCountry(fragment);

                                // After re-syncing, the dialog fragment tagged with the title is
                                // looked up and dismissed while allowing state loss.
                                FragmentManager fm = fragment.getChildFragmentManager();
                                final Fragment dialogFrag = fm.findFragmentByTag(title);
                                if (dialogFrag instanceof YesNoDialog) {
                                    ((YesNoDialog) dialogFrag).dismissAllowingStateLoss();
                                }
                            }
                        });

                Utils.showDialog(warningDialog, fragment.getChildFragmentManager(), title, true);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            holder.radioButton.setText(countries[position].getPrettyName());
        }

        @Override
        public int getItemCount() {
            return countries.length;
        }

        /**
         * Turns a stored country name into the selected row. A name that is not a constant, for
         * example one from an older list, gives -1, so no row is selected.
         */
        private void updateSelectedItem(String item){
            try {
                selectedItem = TxPowerComplianceCountries.valueOf(item).ordinal();
            }
            catch(IllegalArgumentException e){
                selectedItem = -1;
            }
            // Rebinds every row so the radio buttons reflect the new selectedItem.
            notifyDataSetChanged();
        }
    }
}
