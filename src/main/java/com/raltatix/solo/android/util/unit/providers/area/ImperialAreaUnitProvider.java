/*
 * Picks an imperial area unit by the size of a square-meter value: square miles at or above one
 * square mile, square feet from 0.1 square meters up, and square inches below that.
 */
package com.raltatix.solo.android.util.unit.providers.area;

import org.beyene.sius.operation.Operation;
import org.beyene.sius.unit.UnitIdentifier;
import org.beyene.sius.unit.composition.area.AreaUnit;
import org.beyene.sius.unit.composition.area.Constants;
import org.beyene.sius.unit.composition.area.SquareMeter;

public class ImperialAreaUnitProvider extends AreaUnitProvider {

    @Override
    public AreaUnit fromBaseToTarget(SquareMeter base) {
        // The absolute value keeps negative areas in the same unit as positive ones, e.g. -0.05 m²
        // still goes to square inches.
        double value = Math.abs(base.getValue());
        if (value >= Constants.SQM_PER_SQMILE) {
            return Operation.convert(base, UnitIdentifier.SQUARE_MILE);
        } else if (value >= 0.1) {
            return Operation.convert(base, UnitIdentifier.SQUARE_FOOT);
        } else {
            return Operation.convert(base, UnitIdentifier.SQUARE_INCH);
        }
    }
}
