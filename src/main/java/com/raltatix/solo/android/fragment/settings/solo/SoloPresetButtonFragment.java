package com.raltatix.solo.android.fragment.settings.solo;

import com.raltatix.android.client.Drone;
import com.raltatix.android.client.apis.solo.SoloMessageApi;
import com.raltatix.services.android.lib.drone.companion.solo.SoloState;
import com.raltatix.services.android.lib.drone.companion.solo.tlv.SoloButtonSetting;

/**
 * The controller's preset buttons (button types 4 and 5). A preset starts a shot, or a flight mode
 * when its shot type is -1.
 */
public class SoloPresetButtonFragment {

    private static final int[] PRESET_BUTTON_TYPES = {4, 5};

    /**
     * Presets using an advanced flight mode fall back to this one.
     */
    private static final PresetButton DEFAULT_PRESET = PresetButton.FLY;

    /**
     * Replaces every preset that starts an advanced flight mode with the default preset, on the
     * vehicle. Does nothing without a drone or its Solo state.
     */
    public static void disableSololinkAdvancedFlightModes(Drone drone) {
        if (drone == null)
            return;

        final SoloState soloState = drone.getAttribute("com.raltatix.services.android.lib.drone.companion.solo.attribute.SOLO_STATE");
        if (soloState == null)
            return;

        for (int buttonType : PRESET_BUTTON_TYPES) {
            final SoloButtonSetting setting = soloState.getButtonSetting(buttonType);
            if (setting == null)
                continue;

            final PresetButton preset = PresetButton.getPresetButton(setting.getShotType(), setting.getFlightMode());
            if (preset != null && preset.isAdvanced()) {
                SoloMessageApi.getApi(drone).sendMessage(new SoloButtonSetting(buttonType,
                        DEFAULT_PRESET.shotType, DEFAULT_PRESET.flightMode), null);
            }
        }
    }

    /**
     * What a preset can start: the app's shots, or a flight mode (shot type -1). The flight modes
     * that hold no GPS position are the advanced ones.
     */
    public enum PresetButton {
        SELFIE(0, -1, false),
        ORBIT(1, -1, false),
        ZIPLINE(3, -1, false),
        FOLLOW(5, -1, false),
        CABLE_CAM(6, -1, false),
        PANO(7, -1, false),
        STABILIZE(-1, 0, true),
        ACRO(-1, 1, true),
        ALT_HOLD(-1, 2, true),
        FLY(-1, 5, false),
        DRIFT(-1, 11, true),
        SPORT(-1, 13, true),
        POSITION_HOLD(-1, 16, false);

        private final int shotType;
        private final int flightMode;
        private final boolean advanced;

        PresetButton(int shotType, int flightMode, boolean advanced) {
            this.shotType = shotType;
            this.flightMode = flightMode;
            this.advanced = advanced;
        }

        public boolean isAdvanced() {
            return advanced;
        }

        /**
         * The preset for a shot type, or for the flight mode when the shot type is -1. Null when
         * there is none.
         */
        public static PresetButton getPresetButton(int shotType, int flightMode) {
            for (PresetButton preset : values()) {
                if (preset.shotType == shotType && (shotType != -1 || preset.flightMode == flightMode))
                    return preset;
            }
            return null;
        }
    }
}
