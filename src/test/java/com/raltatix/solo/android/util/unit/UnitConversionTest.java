/*
 * Checks the app's unit conversions. Length providers box metres as feet or metres, with text such
 * as "100 ft". Area providers pick a unit by the size of the value, and each unit system supplies
 * its own speed provider. UnitManager picks a unit system from the stored preference value.
 */
package com.raltatix.solo.android.util.unit;

import com.raltatix.solo.android.util.AppPreferences;
import com.raltatix.solo.android.util.unit.providers.area.ImperialAreaUnitProvider;
import com.raltatix.solo.android.util.unit.providers.area.MetricAreaUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.ImperialLengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.MetricLengthUnitProvider;
import com.raltatix.solo.android.util.unit.systems.ImperialUnitSystem;
import com.raltatix.solo.android.util.unit.systems.MetricUnitSystem;

import org.beyene.sius.unit.composition.area.SquareMeter;
import org.beyene.sius.unit.composition.speed.MeterPerSecond;
import org.beyene.sius.unit.length.LengthUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's unit providers and the unit system chosen in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitConversionTest {

    @Test
    public void lengthsAreShownInMetresOrFeet() {
        // 30.48 m divided by 0.3048 m per foot gives 100 ft, shown without decimals.
        final LengthUnit feet = new ImperialLengthUnitProvider().boxBaseValueToTarget(30.48);
        assertEquals("100 ft", feet.toString());
        assertEquals(30.48, feet.toBase().getValue(), 1e-9);
        // boxTargetValue takes a value already in feet: 15 ft × 0.3048 = 4.572 m.
        assertEquals(4.572, new ImperialLengthUnitProvider().boxTargetValue(15).toBase().getValue(), 1e-9);

        final LengthUnitProvider metric = new MetricLengthUnitProvider();
        // Metric keeps the decimal ("12.5 m"); since the target unit is the base unit, boxing 20
        // by either path gives equal units.
        assertEquals("12.5 m", metric.boxBaseValueToTarget(12.5).toString());
        assertEquals(metric.boxTargetValue(20), metric.boxBaseValueToTarget(20));
    }

    @Test
    public void areasClimbTheirUnitLadderByMagnitude() {
        // 2589988.110336 m² is exactly 1609.344², so 1 mi².
        assertUnit("mi²", 1, new ImperialAreaUnitProvider().fromBaseToTarget(new SquareMeter(2589988.110336)));
        // 1 m² is below a square mile, so it becomes 10.7639 ft².
        assertUnit("ft²", 10.7639, new ImperialAreaUnitProvider().fromBaseToTarget(new SquareMeter(1)));
        // A negative area keeps its sign and the same unit as its positive value.
        assertUnit("ft²", -10.7639, new ImperialAreaUnitProvider().fromBaseToTarget(new SquareMeter(-1)));
        // 0.01 m² is 0.1076 ft², below one square foot, so it becomes square inches: 0.01 /
        // 0.00064516 ≈ 15.5.
        assertUnit("in²", 15.5000, new ImperialAreaUnitProvider().fromBaseToTarget(new SquareMeter(0.01)));
        assertUnit("km²", 2, new MetricAreaUnitProvider().fromBaseToTarget(new SquareMeter(2e6)));
        assertUnit("m²", 5, new MetricAreaUnitProvider().fromBaseToTarget(new SquareMeter(5)));
        // 0.05 m² goes to mm² (50000), not to cm².
        assertUnit("mm²", 50000, new MetricAreaUnitProvider().fromBaseToTarget(new SquareMeter(0.05)));
    }

    @Test
    public void speedsAreShownInMetresPerSecondOrMilesPerHour() {
        // 10 m/s divided by 0.44704 m/s per mph gives 22.3694 mph.
        assertUnit("mph", 22.3694, new ImperialUnitSystem().getSpeedUnitProvider().fromBaseToTarget(new MeterPerSecond(10)));
        assertUnit("m/s", 10, new MetricUnitSystem().getSpeedUnitProvider().fromBaseToTarget(new MeterPerSecond(10)));
    }

    @Test
    public void onlyTheImperialChoiceGivesImperialUnits() {
        final AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Only the value 2 gives ImperialUnitSystem; 0 and 1 both give MetricUnitSystem.
        prefs.setUnitSystemType(2);
        assertTrue(UnitManager.getUnitSystem(RuntimeEnvironment.getApplication()) instanceof ImperialUnitSystem);
        prefs.setUnitSystemType(0);
        assertTrue(UnitManager.getUnitSystem(RuntimeEnvironment.getApplication()) instanceof MetricUnitSystem);
        prefs.setUnitSystemType(1);
        assertTrue(UnitManager.getUnitSystem(RuntimeEnvironment.getApplication()) instanceof MetricUnitSystem);
    }

    /**
     * Checks the symbol exactly and the value within 1e-4, the tolerance the four-decimal expected
     * values need.
     */
    private static void assertUnit(String symbol, double value, org.beyene.sius.unit.Unit unit) {
        assertEquals(symbol, unit.getUnitSymbol());
        assertEquals(value, unit.getValue(), 1e-4);
    }
}
