/*
 * Enum of GoPro frame rates, each pairing a numeric index with its text label; toString returns
 * the label, and fromIndex and fromLabel scan the constants in declaration order, returning null
 * on no match.
 */
package com.raltatix.solo.android.util.gopro.constants;

//Gopro Frame per second values
public enum CameraFPS {
    FPS_240(12, "240"),
    FPS_120(11, "120"),
    FPS_100(10, "100"),
    FPS_90(9, "90"),
    FPS_80(8, "80"),
    FPS_60(7, "60"),
    FPS_50(6, "50"),
    FPS_48(5, "48"),
    FPS_30(4, "30"),
    FPS_25(3, "25"),
    FPS_24(2, "24"),
    FPS_15(1, "15"),
    /**
     * FPS_12_5 takes index 13, so indices do not follow the rate order; fromIndex(13) gives 12.5
     * fps.
     */
    FPS_12_5(13, "12.5"),
    FPS_12(0, "12");

    private final int index;
    private final String label;

    CameraFPS(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public int getIndex() {
        return this.index;
    }

    @Override
    public String toString() {
        return label;
    }

    public static CameraFPS fromIndex(int index) {
        for (CameraFPS frameRate : values()) {
            if (frameRate.index == index)
                return frameRate;
        }
        return null;
    }

    public static CameraFPS fromLabel(String label) {
        for (CameraFPS frameRate : values()) {
            if (frameRate.label.equalsIgnoreCase(label))
                return frameRate;
        }
        return null;
    }
}
