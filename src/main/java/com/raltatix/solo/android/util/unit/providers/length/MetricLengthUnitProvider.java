/*
 * Uses meters as both base and target length unit, so conversion returns the input unchanged and
 * boxing a target number delegates to base boxing.
 */
package com.raltatix.solo.android.util.unit.providers.length;

import org.beyene.sius.unit.length.LengthUnit;
import org.beyene.sius.unit.length.Meter;

public class MetricLengthUnitProvider extends LengthUnitProvider {

    @Override
    public LengthUnit fromBaseToTarget(Meter base) {
        return base;
    }

    @Override
    public Meter boxTargetValue(double targetValue) {
        return boxBaseValue(targetValue);
    }
}
