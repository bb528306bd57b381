/*
 * Shows the vehicle's Wi-Fi name and password and sends edits back to it. The fields are filled
 * from the Solo state when a drone attaches. They are filled again on each Wi-Fi-settings-updated
 * broadcast, which is listened for only between onStart and onStop. Save checks the input locally,
 * then hands the name and password to SoloConfigApi, and the outcome is only logged.
 */
package com.raltatix.solo.android.fragment.settings.solo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloConfigApi;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.services.android.lib.model.AbstractCommandListener;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.fragment.settings.SettingsDetailFragment;

import timber.log.Timber;

/**
 * The vehicle's Wi-Fi name and password. Save sends them to the vehicle; an empty name or a
 * password shorter than WPA2's 8 characters is refused.
 */
public class SoloWifiSettingsFragment extends SettingsDetailFragment {

    /**
     * A 7-character password is refused and an 8-character one passes.
     */
    private static final int MIN_PASSWORD_LENGTH = 8;

    private EditText nameView;
    private EditText passwordView;

    /**
     * Each matching broadcast re-reads the state and overwrites any text the user has typed but
     * not saved.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFields();
        }
    };

    @Override
    public int getSettingDetailTitle() {
        return R.string.label_wifi_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_solo_settings_wifi, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nameView = (EditText) view.findViewById(R.id.solo_wifi_name);
        passwordView = (EditText) view.findViewById(R.id.solo_wifi_password);
        view.findViewById(R.id.solo_wifi_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWifiSettings();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so broadcasts sent while stopped are not
        // received; onDroneAttached fills the fields separately.
        getBroadcastManager().registerReceiver(eventReceiver,
                new IntentFilter("com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_WIFI_SETTINGS_UPDATED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(eventReceiver);
    }

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        updateFields();
    }

    private void updateFields() {
        // Leaves the fields as they are when no Solo state is available.
        final SoloState soloState = getSoloState();
        if (soloState != null) {
            nameView.setText(soloState.getWifiSsid());
            passwordView.setText(soloState.getWifiPassword());
        }
    }

    private void saveWifiSettings() {
        final String name = nameView.getText().toString();
        final String password = passwordView.getText().toString();
        // The checks run in order and stop at the first failure, so an empty name is the only
        // error shown even when the password is also too short.
        if (name.isEmpty()) {
            nameView.setError(getString(R.string.wifi_name_error));
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            passwordView.setError(getString(R.string.pass_error));
            return;
        }

        // Without a drone, nothing is sent and no error is shown.
        final Drone drone = getDrone();
        if (drone != null) {
            // Success, failure and timeout are only logged; the fields are not changed here.
            SoloConfigApi.getApi(drone).updateWifiSettings(name, password, new AbstractCommandListener() {
                @Override
                public void onSuccess() {
                    Timber.d("Wifi settings updated");
                }

                @Override
                public void onError(int error) {
                    Timber.d("Wifi settings update failed: %d", error);
                }

                @Override
                public void onTimeout() {
                    Timber.d("Wifi settings update timed out.");
                }
            });
        }
    }
}
