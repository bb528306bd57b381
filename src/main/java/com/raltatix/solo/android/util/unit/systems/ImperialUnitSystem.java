/*
 * Bundles the imperial length and speed providers behind the UnitSystem interface, so callers
 * choose a system once and then ask it for each provider.
 */
package com.raltatix.solo.android.util.unit.systems;

import com.raltatix.solo.android.util.unit.providers.length.ImperialLengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.speed.ImperialSpeedUnitProvider;
import com.raltatix.solo.android.util.unit.providers.speed.SpeedUnitProvider;

public class ImperialUnitSystem implements UnitSystem {

    /**
     * The providers are static and created once when the class loads, so every instance of this
     * system hands out the same provider objects.
     */
    private static final LengthUnitProvider lengthUnitProvider = new ImperialLengthUnitProvider();
    private static final SpeedUnitProvider speedUnitProvider = new ImperialSpeedUnitProvider();

    @Override
    public LengthUnitProvider getLengthUnitProvider() {
        return lengthUnitProvider;
    }

    @Override
    public SpeedUnitProvider getSpeedUnitProvider() {
        return speedUnitProvider;
    }
}
