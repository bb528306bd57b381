/*
 * Enum of GoPro fields of view, each with a numeric index and a text label used by toString and
 * both lookups.
 */
package com.raltatix.solo.android.util.gopro.constants;

//Gopro Field of views
public enum CameraFOV {
    FOV_MEDIUM(1, "medium"),
    FOV_WIDE(0, "wide"),
    FOV_NARROW(2, "narrow");

    private final int index;
    private final String label;

    CameraFOV(int index, String label) {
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

    /**
     * Matches by index, not by declaration order: fromIndex(0) is FOV_WIDE, and an unknown index
     * returns null.
     */
    public static CameraFOV fromIndex(int index) {
        for (CameraFOV fov : values()) {
            if (fov.index == index)
                return fov;
        }
        return null;
    }

    /**
     * Case-insensitive match, e.g. "Wide" gives FOV_WIDE; no match returns null.
     */
    public static CameraFOV fromLabel(String label) {
        for (CameraFOV fov : values()) {
            if (fov.label.equalsIgnoreCase(label))
                return fov;
        }
        return null;
    }
}
