/*
 * Converts base meter values to feet through the unit library, and wraps raw target numbers as
 * Foot objects so values entered in feet can rejoin the unit pipeline.
 */
package com.raltatix.solo.android.util.unit.providers.length;

import org.beyene.sius.operation.Operation;
import org.beyene.sius.unit.UnitIdentifier;
import org.beyene.sius.unit.impl.FactoryLength;
import org.beyene.sius.unit.length.Foot;
import org.beyene.sius.unit.length.LengthUnit;
import org.beyene.sius.unit.length.Meter;

public class ImperialLengthUnitProvider extends LengthUnitProvider {

    @Override
    public LengthUnit fromBaseToTarget(Meter base) {
        return Operation.convert(base, UnitIdentifier.FOOT);
    }

    @Override
    public Foot boxTargetValue(double targetValue) {
        // The number is taken as feet as given; no conversion from meters happens here.
        return FactoryLength.foot(targetValue);
    }
}
