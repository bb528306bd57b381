/*
 * Metric counterpart of the imperial system: returns the metric length and speed providers through
 * the UnitSystem interface.
 */
package com.raltatix.solo.android.util.unit.systems;

import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.MetricLengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.speed.MetricSpeedUnitProvider;
import com.raltatix.solo.android.util.unit.providers.speed.SpeedUnitProvider;

public class MetricUnitSystem implements UnitSystem {

    /**
     * Static fields mean every instance shares one provider of each kind, so creating another
     * system object creates no new providers.
     */
    private static final LengthUnitProvider lengthUnitProvider = new MetricLengthUnitProvider();
    private static final SpeedUnitProvider speedUnitProvider = new MetricSpeedUnitProvider();

    @Override
    public LengthUnitProvider getLengthUnitProvider() {
        return lengthUnitProvider;
    }

    @Override
    public SpeedUnitProvider getSpeedUnitProvider() {
        return speedUnitProvider;
    }
}
