// A stand-in for the sius units library's SpeedUnit (the library is not served), written from the app's calls.
package org.beyene.sius.unit.composition.speed;

import org.beyene.sius.unit.Unit;
import org.beyene.sius.unit.UnitIdentifier;

public class SpeedUnit extends Unit {

    public SpeedUnit(double value, UnitIdentifier identifier) {
        super(value, identifier);
    }

    public MeterPerSecond toBase() {
        return new MeterPerSecond(getBaseValue());
    }
}
