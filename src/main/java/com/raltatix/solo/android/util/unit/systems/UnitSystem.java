/*
 * Interface for a unit system that hands out length and speed providers, plus integer codes for
 * automatic, metric and imperial selection.
 */
package com.raltatix.solo.android.util.unit.systems;

import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.speed.SpeedUnitProvider;

public interface UnitSystem {

    int AUTO = 0;
    int METRIC = 1;
    int IMPERIAL = 2;

    LengthUnitProvider getLengthUnitProvider();
    SpeedUnitProvider getSpeedUnitProvider();
}
