/*
 * Pairs each video mode with an index, a display label and the relative path of its CSV settings
 * file. Lookups by index or by label return the matching constant, or null.
 */
package com.raltatix.solo.android.util.gopro.constants;

public enum CameraVideoMode {

    NTSC(0, "NTSC", "gopro/ntsc_gopro_model_camera_settings.csv"),
    PAL(1, "PAL", "gopro/pal_gopro_model_camera_settings.csv");

    private final int index;
    private final String label;
    private final String settingsFilename;

    private CameraVideoMode(int index, String label, String settingsFilename) {
        this.index = index;
        this.label = label;
        this.settingsFilename = settingsFilename;
    }

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

    public String getSettingsFilename() {
        return settingsFilename;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Only indices 0 and 1 exist; any other index gives null.
     */
    public static CameraVideoMode fromIndex(int index) {
        for (CameraVideoMode value : values())  {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }

    /**
     * The label match ignores case, so "pal" finds PAL. Null or unknown labels give null.
     */
    public static CameraVideoMode fromLabel(String label) {
        for (CameraVideoMode value : values()) {
            if(value.label.equalsIgnoreCase(label)) {
                return value;
            }
        }
        return null;
    }
}
