/*
 * Enum of GoPro video resolutions, mapping each to a numeric index and a label; toString gives the
 * label, and the lookups scan values() and return null on no match.
 */
package com.raltatix.solo.android.util.gopro.constants;

//Resolution mapping for gopro
public enum CameraResolution {
    /**
     * Constants are declared largest first, but their indices 0 to 13 each appear once in an order
     * of their own, so index order differs from declaration order.
     */
    RESOLUTION_4K_16_9(8, "4k"),
    RESOLUTION_4K_17_9(9, "4k-17:9"),
    RESOLUTION_4K_SUPERVIEW(13, "4k-superview"),
    RESOLUTION_2_7K_16_9(6, "2.7k"),
    RESOLUTION_2_7K_4_3(7, "2.7k-4:3"),
    RESOLUTION_2_7K_17_9(5, "2.7k-17:9"),
    RESOLUTION_2_7K_SUPERVIEW(12, "2.7k-superview"),
    RESOLUTION_1440p(4, "1440p"),
    RESOLUTION_1080p(3, "1080p"),
    RESOLUTION_1080p_SUPERVIEW(11, "1080p-superview"),
    RESOLUTION_960p(2, "960p"),
    RESOLUTION_720p(1, "720p"),
    RESOLUTION_720p_SUPERVIEW(10, "720p-superview"),
    RESOLUTION_480p(0, "480p");

    private final int index;
    private final String label;

    CameraResolution(int index, String label) {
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

    public static CameraResolution fromIndex(int index) {
        for (CameraResolution value : values()) {
            if (value.index == index)
                return value;
        }
        return null;
    }

    /**
     * Labels carry aspect or superview suffixes, so "2.7k" gives RESOLUTION_2_7K_16_9 while
     * "2.7K-4:3" gives RESOLUTION_2_7K_4_3.
     */
    public static CameraResolution fromLabel(String label) {
        for (CameraResolution value : values()) {
            if (value.label.equalsIgnoreCase(label))
                return value;
        }
        return null;
    }
}
