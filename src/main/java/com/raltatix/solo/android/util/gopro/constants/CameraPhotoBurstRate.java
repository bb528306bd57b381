/*
 * Enum of GoPro photo burst rates, each pairing an index with a label of the form shots / seconds.
 * The lookups turn an index or label back into a constant, and burstRateValuesForCamera lists the
 * rates a given model offers, in declaration order.
 */
package com.raltatix.solo.android.util.gopro.constants;

//Gopro photo burst rate
public enum CameraPhotoBurstRate {
    /**
     * The only constant with a negative index, so fromIndex(-1) returns it; none of the per-camera
     * lists include it.
     */
    CAMERA_PHOTO_BURST_RATE_UNKNOWN(-1, ""),
    CAMERA_PHOTO_BURST_RATE_3_IN_1S(0, "3 / 1s"),
    CAMERA_PHOTO_BURST_RATE_5_IN_1S(1, "5 / 1s"),
    CAMERA_PHOTO_BURST_RATE_10_IN_1S(2, "10 / 1s"),
    CAMERA_PHOTO_BURST_RATE_10_IN_2S(3, "10 / 2s"),
    CAMERA_PHOTO_BURST_RATE_10_IN_3S(4, "10 / 3s"),
    CAMERA_PHOTO_BURST_RATE_30_IN_1S(5, "30 / 1s"),
    CAMERA_PHOTO_BURST_RATE_30_IN_2S(6, "30 / 2s"),
    CAMERA_PHOTO_BURST_RATE_30_IN_3S(7, "30 / 3s"),
    CAMERA_PHOTO_BURST_RATE_30_IN_6S(8, "30 / 6s");

    private final int  index;
    private final String label;

    CameraPhotoBurstRate(int index, String stringValue) {
        this.index = index;
        this.label = stringValue;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Linear scan in declaration order; an index outside -1 to 8 returns null.
     */
    public static CameraPhotoBurstRate fromIndex(int index) {
        for (CameraPhotoBurstRate value : values()) {
            if (value.index == index)
                return value;

        }
        return null;
    }

    public static CameraPhotoBurstRate fromLabel(String label) {
        for (CameraPhotoBurstRate value : values()) {
            if (value.label.equalsIgnoreCase(label))
                return value;
        }
        return null;
    }

    //Return burst values that are supported by the specific gopro camera
    public static CameraPhotoBurstRate[] burstRateValuesForCamera(CameraModel cameraModel) {
        // Switching on a null model throws NullPointerException, so callers must pass a model.
        switch (cameraModel) {
            case OTHER:
            // OTHER and any constant not listed below get an empty array rather than null, so
            // callers can iterate the result without a check.
            default:
                return new CameraPhotoBurstRate[]{};

            case GOPRO_HERO3PLUS_BLACK:
                // Seven rates: compared with the Hero4 list, this one lacks 10 / 3s and 30 / 6s.
                return new CameraPhotoBurstRate[]{
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_3_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_5_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_10_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_10_IN_2S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_2S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_3S,
                };

            // Both Hero4 models share one list of nine rates, every constant except the unknown
            // one; each call builds a new array.
            case GOPRO_HERO4_BLACK:
            case GOPRO_HERO4_SILVER:
                return new CameraPhotoBurstRate[]{
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_3_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_5_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_10_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_10_IN_2S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_10_IN_3S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_1S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_2S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_3S,
                        CameraPhotoBurstRate.CAMERA_PHOTO_BURST_RATE_30_IN_6S,
                };
        }
    }
}
