/*
 * Keeps speeds in meters per second: the target unit is the base unit, so the input object is
 * returned unchanged.
 */
package com.raltatix.solo.android.util.unit.providers.speed;

import org.beyene.sius.unit.composition.speed.MeterPerSecond;
import org.beyene.sius.unit.composition.speed.SpeedUnit;

public class MetricSpeedUnitProvider extends SpeedUnitProvider {

    @Override
    public SpeedUnit fromBaseToTarget(MeterPerSecond base) {
        return base;
    }
}
