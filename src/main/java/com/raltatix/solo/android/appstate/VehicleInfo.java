/*
 * Keeps the vehicle's and controller's versions, serial and MAC addresses from local
 * VERSIONS_UPDATED broadcasts, and hands them out through getters. The receiver is registered in
 * the constructor. Each broadcast rewrites all seven fields together, so a value missing from that
 * intent turns back into "". When the gimbal version changes to a non-empty value,
 * GIMBAL_VERSION_UPDATED goes out on the same LocalBroadcastManager.
 */
package com.raltatix.solo.android.appstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Versions, serials and addresses of the vehicle and its controller, as far as they are known;
 * an unknown value is "". They are learned from the linked vehicle, and kept once it goes away.
 * GIMBAL_VERSION_UPDATED is sent when the gimbal's version becomes known.
 */
public class VehicleInfo {

    /**
     * Prefix of every extra key; value() appends a field name such as AUTOPILOT_VERSION to build
     * the full key.
     */
    private static final String EXTRA = "com.raltatix.services.android.lib.attribute.event.extra.";

    /**
     * Every field starts as "" and is only ever assigned from value(), which never returns null,
     * so no getter returns null.
     */
    private String pixhawkVersion = "";
    private String gimbalVersion = "";
    private String vehicleVersion = "";
    private String controllerVersion = "";
    private String pixhawkSerial = "";
    private String vehicleMacAddress = "";
    private String controllerMacAddress = "";

    public VehicleInfo(Context context) {
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Saved before the fields are overwritten so the test below compares with the
                // previous broadcast's value.
                final String previousGimbalVersion = gimbalVersion;
                pixhawkVersion = value(intent, "AUTOPILOT_VERSION");
                pixhawkSerial = value(intent, "AUTOPILOT_SERIAL");
                gimbalVersion = value(intent, "GIMBAL_VERSION");
                vehicleVersion = value(intent, "VEHICLE_VERSION");
                vehicleMacAddress = value(intent, "VEHICLE_MAC_ADDRESS");
                controllerVersion = value(intent, "CONTROLLER_VERSION");
                controllerMacAddress = value(intent, "CONTROLLER_MAC_ADDRESS");
                // Example: a previous "" and a new "A" sends the update; a repeated "A" does not;
                // a change from "A" to "" does not either, because isGimbalVersionSet is false.
                if (isGimbalVersionSet() && !gimbalVersion.equals(previousGimbalVersion))
                    lbm.sendBroadcast(new Intent("com.raltatix.solo.android.action.GIMBAL_VERSION_UPDATED"));
            }
        }, new IntentFilter("com.raltatix.services.android.lib.attribute.event.VERSIONS_UPDATED"));
    }

    /**
     * Reads one string extra under EXTRA + name and maps an absent extra to "", so callers only
     * need to test for emptiness.
     */
    private static String value(Intent intent, String name) {
        final String value = intent.getStringExtra(EXTRA + name);
        return value == null ? "" : value;
    }

    public boolean isGimbalVersionSet() {
        return !TextUtils.isEmpty(gimbalVersion);
    }

    public String getGimbalVersion() {
        return gimbalVersion;
    }

    public String getPixhawkVersion() {
        return pixhawkVersion;
    }

    public String getVehicleVersion() {
        return vehicleVersion;
    }

    public String getControllerVersion() {
        return controllerVersion;
    }

    public String getPixhawkSerial() {
        return pixhawkSerial;
    }

    public String getVehicleMacAddress() {
        return vehicleMacAddress;
    }

    public String getControllerMacAddress() {
        return controllerMacAddress;
    }
}
