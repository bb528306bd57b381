package com.raltatix.solo.android.util.unit.providers.length;

import org.beyene.sius.unit.impl.FactoryLength;
import org.beyene.sius.unit.length.LengthUnit;
import org.beyene.sius.unit.length.Meter;

/**
 * Turns lengths in the base unit (metres) into the unit shown to the user, and boxes raw values
 * in either unit.
 */
public abstract class LengthUnitProvider {

    public abstract LengthUnit fromBaseToTarget(Meter base);

    public abstract LengthUnit boxTargetValue(double targetValue);

    public Meter boxBaseValue(double baseValue) {
        return FactoryLength.meter(baseValue);
    }

    public LengthUnit boxBaseValueToTarget(double baseValue) {
        return fromBaseToTarget(boxBaseValue(baseValue));
    }
}
