/*
 * Converts base speeds in meters per second to miles per hour through the unit library's convert
 * operation, the single mapping this provider overrides.
 */
package com.raltatix.solo.android.util.unit.providers.speed;

import org.beyene.sius.operation.Operation;
import org.beyene.sius.unit.UnitIdentifier;
import org.beyene.sius.unit.composition.speed.MeterPerSecond;
import org.beyene.sius.unit.composition.speed.SpeedUnit;

public class ImperialSpeedUnitProvider extends SpeedUnitProvider {

    @Override
    public SpeedUnit fromBaseToTarget(MeterPerSecond base) {
        return Operation.convert(base, UnitIdentifier.MILES_PER_HOUR);
    }
}
