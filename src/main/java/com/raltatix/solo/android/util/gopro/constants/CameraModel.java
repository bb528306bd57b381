/*
 * Enum of supported GoPro models, each with a compact identifier for lookups and a spaced label
 * shown by toString and getLabel.
 */
package com.raltatix.solo.android.util.gopro.constants;

import android.text.TextUtils;

//Gopro camera models
public enum CameraModel {
    OTHER("Other", "Other"),
    GOPRO_HERO4_BLACK("Hero4Black", "Hero4 Black"),
    GOPRO_HERO4_SILVER("Hero4Silver", "Hero4 Silver"),
    GOPRO_HERO3PLUS_BLACK("Hero3+Black", "Hero3+ Black");

    private final String identifier;
    private final String label;

    CameraModel(String identifier, String label) {
        this.identifier = identifier;
        this.label = label;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }

    public static CameraModel fromIdentifier(String identifier) {
        // A null or empty identifier returns null at once; otherwise identifiers match ignoring
        // case, so "hero4black" yields GOPRO_HERO4_BLACK and unknown text also yields null.
        if (!TextUtils.isEmpty(identifier)) {
            for (CameraModel model : values()) {
                if (model.identifier.equalsIgnoreCase(identifier)) {
                    return model;
                }
            }
        }

        return null;
    }
}
