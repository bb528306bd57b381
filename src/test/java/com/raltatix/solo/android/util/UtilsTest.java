/*
 * Checks two Utils helpers. closestUnitToDelta snaps a length onto a wheel of fixed steps from a
 * start value, in metres and in feet. getRtlAltitude returns a default or the drone's parameter
 * converted to metres.
 */
package com.raltatix.solo.android.util;

import com.raltatix.android.client.Drone;
import com.raltatix.solo.android.util.unit.providers.length.ImperialLengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.LengthUnitProvider;
import com.raltatix.solo.android.util.unit.providers.length.MetricLengthUnitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void valuesSnapToTheNearestWheelStep() {
        final LengthUnitProvider metric = new MetricLengthUnitProvider();
        // Start 0, step 5: 12.4 m is 2.4 from 10 and 2.6 from 15, so it snaps to 10; 13 m is 3
        // from 10 and 2 from 15, so it snaps to 15.
        assertEquals(10, Utils.closestUnitToDelta(metric, 0, metric.boxBaseValueToTarget(12.4), 5).getValue(), 1e-9);
        assertEquals(15, Utils.closestUnitToDelta(metric, 0, metric.boxBaseValueToTarget(13), 5).getValue(), 1e-9);

        // 20 m is 65.6 ft: on a 10 ft wheel from 0 it shows 70 ft.
        final LengthUnitProvider imperial = new ImperialLengthUnitProvider();
        assertEquals(70, Utils.closestUnitToDelta(imperial, 0, imperial.boxBaseValueToTarget(20), 10).getValue(), 1e-9);
    }

    @Test
    public void rtlAltitudeIsTheDronesParameterInMetres() {
        // A null drone and a drone that is not connected both give the same 15 m default.
        assertEquals(15, Utils.getRtlAltitude(null), 1e-9);
        final Drone drone = new Drone(RuntimeEnvironment.getApplication());
        assertEquals(15, Utils.getRtlAltitude(drone), 1e-9);

        // Linked, the stand-in vehicle gives its RTL_ALT of 2500 cm.
        drone.connect();
        drone.getVehicle().connect();
        // The parameter is in centimetres and is divided by 100: 2500 becomes 25 m.
        assertEquals(25, Utils.getRtlAltitude(drone), 1e-9);
    }
}
