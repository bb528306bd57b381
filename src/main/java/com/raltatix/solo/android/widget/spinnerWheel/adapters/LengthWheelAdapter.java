package com.raltatix.solo.android.widget.spinnerWheel.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import org.beyene.sius.unit.impl.FactoryLength;
import org.beyene.sius.unit.length.LengthUnit;

/**
 * Wheel items from min to max, both in the same unit, in steps of delta of that unit. Each item
 * is shown as its text in itemTextResource of the itemResource layout.
 */
public class LengthWheelAdapter extends ArrayAdapter<LengthUnit> {

    /**
     * The two Object arguments are kept for the callers' form; every caller passes null.
     */
    public LengthWheelAdapter(Context context, int itemResource, int itemTextResource, Object unused1,
                              LengthUnit min, LengthUnit max, Object unused2, int delta) {
        super(context, itemResource, itemTextResource);
        for (double value = min.getValue(); value <= max.getValue(); value += delta) {
            add(FactoryLength.create(min.getIdentifier(), value));
        }
    }
}
