// Stand-in for the drone-client library's SoloState, written from the app's calls.
package com.raltatix.services.android.lib.drone.companion.solo;

import android.util.SparseArray;

import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloButtonSetting;

/** State of the vehicle's companion link: controller mode, preset buttons, Wi-Fi settings. */
public class SoloState {

    private final int controllerMode;
    private final SparseArray<SoloButtonSetting> buttonSettings;
    private final String wifiSsid;
    private final String wifiPassword;

    public SoloState(int controllerMode, SparseArray<SoloButtonSetting> buttonSettings, String wifiSsid,
                     String wifiPassword) {
        this.controllerMode = controllerMode;
        this.buttonSettings = buttonSettings;
        this.wifiSsid = wifiSsid;
        this.wifiPassword = wifiPassword;
    }

    public int getControllerMode() {
        return controllerMode;
    }

    public SoloButtonSetting getButtonSetting(int buttonType) {
        return buttonSettings.get(buttonType);
    }

    public String getWifiSsid() {
        return wifiSsid;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }
}
