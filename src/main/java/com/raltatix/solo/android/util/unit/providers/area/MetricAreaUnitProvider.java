/*
 * Picks a metric area unit by the size of a square-meter value: square kilometers at or above one
 * square kilometer, square meters from 0.1 up, and square millimeters below that.
 */
package com.raltatix.solo.android.util.unit.providers.area;

import org.beyene.sius.operation.Operation;
import org.beyene.sius.unit.UnitIdentifier;
import org.beyene.sius.unit.composition.area.AreaUnit;
import org.beyene.sius.unit.composition.area.Constants;
import org.beyene.sius.unit.composition.area.SquareMeter;

public class MetricAreaUnitProvider extends AreaUnitProvider {

    @Override
    public AreaUnit fromBaseToTarget(SquareMeter base) {
        double value = Math.abs(base.getValue());
        if (value >= Constants.SQM_PER_SQKM) {
            return Operation.convert(base, UnitIdentifier.SQUARE_KILOMETER);
        } else if (value >= 0.1) {
            // The input object itself is returned, not a converted copy.
            return base;
        } else {
            return Operation.convert(base, UnitIdentifier.SQUARE_MILLIMETER);
        }
    }
}
