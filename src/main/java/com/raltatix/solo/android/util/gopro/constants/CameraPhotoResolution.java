/*
 * Enum of GoPro photo resolutions, each with an index and a label naming megapixels and field of
 * view; lookups return null when nothing matches.
 */
package com.raltatix.solo.android.util.gopro.constants;

//Gopro Photo Resolution Settings
public enum CameraPhotoResolution {
    RESOLUTION_12MP_WIDE(4, "12MP wide"),
    RESOLUTION_7MP_WIDE(2, "7MP wide"),
    RESOLUTION_7MP_MEDIUM(1, "7MP medium"),
    RESOLUTION_5MP_MEDIUM(0, "5MP medium");

    private final int index;
    private final String label;

    CameraPhotoResolution(int index, String label) {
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
     * The indices used are 0, 1, 2 and 4, so fromIndex(3) returns null, as does any other value.
     */
    public static CameraPhotoResolution fromIndex(int index) {
        for (CameraPhotoResolution value : values()) {
            if (value.index == index)
                return value;
        }
        return null;
    }

    /**
     * Case-insensitive, e.g. "12mp WIDE" gives RESOLUTION_12MP_WIDE.
     */
    public static CameraPhotoResolution fromLabel(String label) {
        for (CameraPhotoResolution value : values()) {
            if (value.label.equalsIgnoreCase(label))
                return value;
        }
        return null;
    }
}
