// A stand-in for the sius units library's Operation (the library is not served), written from the app's calls.
package org.beyene.sius.operation;

import org.beyene.sius.unit.UnitIdentifier;
import org.beyene.sius.unit.composition.area.AreaUnit;
import org.beyene.sius.unit.composition.area.SquareMeter;
import org.beyene.sius.unit.composition.speed.MeterPerSecond;
import org.beyene.sius.unit.composition.speed.SpeedUnit;
import org.beyene.sius.unit.impl.FactoryLength;
import org.beyene.sius.unit.length.LengthUnit;

/**
 * Conversions within one dimension, through its base unit. A target of another dimension throws
 * IllegalArgumentException.
 */
public final class Operation {

    private Operation() {
    }

    public static LengthUnit convert(LengthUnit unit, UnitIdentifier target) {
        check(target, UnitIdentifier.Dimension.LENGTH);
        return FactoryLength.create(target, unit.toBase().getValue() / target.getBaseFactor());
    }

    public static AreaUnit convert(AreaUnit unit, UnitIdentifier target) {
        check(target, UnitIdentifier.Dimension.AREA);
        final double value = unit.toBase().getValue() / target.getBaseFactor();
        return target == UnitIdentifier.SQUARE_METER ? new SquareMeter(value) : new AreaUnit(value, target);
    }

    public static SpeedUnit convert(SpeedUnit unit, UnitIdentifier target) {
        check(target, UnitIdentifier.Dimension.SPEED);
        final double value = unit.toBase().getValue() / target.getBaseFactor();
        return target == UnitIdentifier.METER_PER_SECOND ? new MeterPerSecond(value) : new SpeedUnit(value, target);
    }

    private static void check(UnitIdentifier target, UnitIdentifier.Dimension dimension) {
        if (target.getDimension() != dimension)
            throw new IllegalArgumentException(target + " is not a " + dimension + " unit");
    }
}
