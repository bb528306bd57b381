/*
 * Maps each signed step label, from -2.0 to +2.0 in steps of 0.5, to an integer index from 6 to
 * 14, and looks a constant up by either one.
 */
package com.raltatix.solo.android.util.gopro.constants;

public enum CameraVideoEVCompensation {

    CAMERA_VIDEO_EV_M_2_0(6, "-2.0"),
    CAMERA_VIDEO_EV_M_1_5(7, "-1.5"),
    CAMERA_VIDEO_EV_M_1_0(8, "-1.0"),
    CAMERA_VIDEO_EV_M_0_5(9, "-0.5"),
    CAMERA_VIDEO_EV_Z_0_0(10, "0.0"),
    CAMERA_VIDEO_EV_P_0_5(11, "+0.5"),
    CAMERA_VIDEO_EV_P_1_0(12, "+1.0"),
    CAMERA_VIDEO_EV_P_1_5(13, "+1.5"),
    CAMERA_VIDEO_EV_P_2_0(14, "+2.0");

    private final int index;
    private final String label;

    private CameraVideoEVCompensation(int index, String label) {
        this.index = index;
        this.label = label;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Linear scan over values(). Any index outside 6..14 returns null, so callers must check the
     * result.
     */
    public static CameraVideoEVCompensation fromIndex(int index) {
        for (CameraVideoEVCompensation value : values()) {
            if (value.index == index) {
                return value;
            }
        }
        return null;
    }

    /**
     * The match ignores case and includes the sign, so "+0.5" matches but "0.5" matches nothing. A
     * null or unknown label returns null.
     */
    public static CameraVideoEVCompensation fromLabel(String label) {
        for (CameraVideoEVCompensation value : values()) {
            if (value.label.equalsIgnoreCase(label)) {
                return value;
            }
        }
        return null;
    }
}
