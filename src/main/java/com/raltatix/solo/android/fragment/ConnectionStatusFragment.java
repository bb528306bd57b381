/*
 * Shows whether the vehicle link and the controller Wi-Fi are up, and offers a button to open
 * Wi-Fi settings when neither is. Views are bound in onViewCreated. Every redraw goes through
 * resetViews, which reads the current connection state rather than any event payload. A local
 * broadcast receiver is registered in onStart and unregistered in onStop, and any of its listed
 * actions triggers a redraw. Attaching a drone also triggers one. resetViews dereferences the
 * bound views, so it must not run before onViewCreated.
 */
package com.raltatix.solo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltatix.android.client.Drone;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.solo.android.R;
import com.raltatix.solo.android.activity.WifiSettingsAccess;
import com.raltatix.solo.android.fragment.base.BaseFragment;

import timber.log.Timber;

public class ConnectionStatusFragment extends BaseFragment {

    /**
     * One filter is shared by all instances and filled once by the static block. Each action here
     * has a matching case in the receiver's switch, so an action added here but not there would be
     * delivered and then ignored.
     */
    private final static IntentFilter eventFilter = new IntentFilter();

    static {
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_FIRST");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_RESTORED");
        eventFilter.addAction("com.raltatix.services.android.lib.attribute.event.HEARTBEAT_TIMEOUT");
        eventFilter.addAction("com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_WIFI_SETTINGS_UPDATED");
        eventFilter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED");
        eventFilter.addAction("com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED");
    }

    /**
     * Each listed action leads to the same full redraw, so event order does not matter. Events
     * that arrive while getDrone() returns null are dropped, and the views keep their last state
     * until the next event or attach.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final Drone drone = getDrone();
            if (drone == null)
                return;

            switch (action) {
                case "com.raltatix.services.android.lib.attribute.event.STATE_CONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.STATE_DISCONNECTED":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_FIRST":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_RESTORED":
                case "com.raltatix.services.android.lib.attribute.event.HEARTBEAT_TIMEOUT":
                case "com.raltatix.solo.android.action.ARTOO_WIFI_CONNECTED":
                case "com.raltatix.solo.android.action.ARTOO_WIFI_DISCONNECTED":
                case "com.raltatix.services.android.lib.drone.companion.solo.event.SOLO_WIFI_SETTINGS_UPDATED":
                    resetViews();
                    break;
            }
        }
    };

    /**
     * These view fields stay null until onViewCreated binds them.
     */
    private ImageView soloConnectionIndicator;
    private ImageView artooConnectionIndicator;

    private TextView connectionIndicator;
    private TextView sololinkWifiName;
    private TextView connectButton;
    private View waitingForSolo;

    @Override
    protected void onDroneAttached(Drone drone) {
        super.onDroneAttached(drone);
        resetViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events that happen while the fragment is
        // stopped are not delivered.
        getBroadcastManager().registerReceiver(eventReceiver, eventFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBroadcastManager().unregisterReceiver(eventReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connection_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        soloConnectionIndicator = (ImageView) view.findViewById(R.id.fragment_connection_status_solo);
        artooConnectionIndicator = (ImageView) view.findViewById(R.id.fragment_connection_status_artoo);

        connectionIndicator = (TextView) view.findViewById(R.id.connection_status_indicator);
        sololinkWifiName = (TextView) view.findViewById(R.id.sololink_wifi_name);
        connectButton = (TextView) view.findViewById(R.id.connect_to_solo_button);
        // This is the only user action in the fragment; it opens the WifiSettingsAccess activity.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), WifiSettingsAccess.class));
            }
        });

        waitingForSolo = view.findViewById(R.id.waiting_for_solo);
    }

    /**
     * The vehicle link takes priority over the controller Wi-Fi. For example, if isLinkConnected
     * is false and isArtooWifiConnected is true, the label reads "vehicle not detected" and only
     * waitingForSolo is shown. If both are false, only connectButton is shown.
     */
    private void resetViews(){
        boolean isLinkConnected = isLinkConnected();
        boolean isArtooLinkConnected = isArtooWifiConnected();
        if(isLinkConnected) {
            // Present some information about the Solo wifi.
            Timber.d("Display Wifi Name");
            displayWifiName();
            connectionIndicator.setText(R.string.label_connected_vehicle);
            sololinkWifiName.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            waitingForSolo.setVisibility(View.GONE);
        } else if(isArtooLinkConnected) {
            connectionIndicator.setText(R.string.label_vehicle_not_detected);
            waitingForSolo.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
            sololinkWifiName.setVisibility(View.GONE);
        } else {
            connectionIndicator.setText(R.string.label_not_connected);
            connectButton.setVisibility(View.VISIBLE);
            waitingForSolo.setVisibility(View.GONE);
            sololinkWifiName.setVisibility(View.GONE);
        }

        // Each indicator follows its own flag, independent of the branch taken above, so both can
        // be activated at once.
        soloConnectionIndicator.setActivated(isLinkConnected);
        artooConnectionIndicator.setActivated(isArtooLinkConnected);
    }

    private void displayWifiName() {
        final SoloState linkState = getSoloState();
        // When the state is null, nothing is changed here.
        if(linkState != null){
            sololinkWifiName.setText(linkState.getWifiSsid());
            sololinkWifiName.setVisibility(View.VISIBLE);
        }
    }

}
