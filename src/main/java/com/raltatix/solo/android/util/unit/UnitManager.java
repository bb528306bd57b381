package com.raltatix.solo.android.util.unit;

import android.content.Context;

import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.unit.systems.ImperialUnitSystem;
import com.raltatix.solo.android.util.unit.systems.MetricUnitSystem;
import com.raltatix.solo.android.util.unit.systems.UnitSystem;

/**
 * Gives the unit system chosen in the preferences. Like the settings wheels, any value other than
 * IMPERIAL gives the metric system.
 */
public class UnitManager {

    private static final UnitSystem metricUnitSystem = new MetricUnitSystem();
    private static final UnitSystem imperialUnitSystem = new ImperialUnitSystem();

    public static UnitSystem getUnitSystem(Context context) {
        return AppPreferences.getInstance(context).getUnitSystemType() == UnitSystem.IMPERIAL
                ? imperialUnitSystem : metricUnitSystem;
    }
}
