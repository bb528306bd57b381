// A stand-in for the sius units library's MeterPerSecond (the library is not served), written from the app's calls.
package org.beyene.sius.unit.composition.speed;

import org.beyene.sius.unit.UnitIdentifier;

public class MeterPerSecond extends SpeedUnit {

    public MeterPerSecond(double value) {
        super(value, UnitIdentifier.METER_PER_SECOND);
    }

    @Override
    public MeterPerSecond toBase() {
        return this;
    }
}
