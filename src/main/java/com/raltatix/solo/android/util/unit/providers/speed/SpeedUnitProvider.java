package com.raltatix.solo.android.util.unit.providers.speed;

import org.beyene.sius.unit.composition.speed.MeterPerSecond;
import org.beyene.sius.unit.composition.speed.SpeedUnit;

/**
 * Turns speeds in the base unit (metres per second) into the unit shown to the user.
 */
public abstract class SpeedUnitProvider {

    public abstract SpeedUnit fromBaseToTarget(MeterPerSecond base);
}
