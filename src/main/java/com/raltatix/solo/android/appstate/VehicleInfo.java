package com.raltatix.solo.android.appstate;

import android.content.Context;
import android.text.TextUtils;

/**
 * Versions, serials and addresses of the vehicle and its controller, as far as they are known;
 * an unknown value is "".
 */
public class VehicleInfo {

    private String pixhawkVersion = "";
    private String gimbalVersion = "";
    private String vehicleVersion = "";
    private String controllerVersion = "";
    private String pixhawkSerial = "";
    private String vehicleMacAddress = "";
    private String controllerMacAddress = "";

    public VehicleInfo(Context context) {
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
