package com.raltatix.solo.android.util.unit.providers.area;

import org.beyene.sius.unit.composition.area.AreaUnit;
import org.beyene.sius.unit.composition.area.SquareMeter;

/**
 * Turns areas in the base unit (square metres) into the unit shown to the user.
 */
public abstract class AreaUnitProvider {

    public abstract AreaUnit fromBaseToTarget(SquareMeter base);
}
