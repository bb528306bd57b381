// A stand-in for the sius units library's LengthUnit (the library is not served), written from the app's calls.
package org.beyene.sius.unit.length;

import org.beyene.sius.unit.Unit;
import org.beyene.sius.unit.UnitIdentifier;

public class LengthUnit extends Unit {

    protected LengthUnit(double value, UnitIdentifier identifier) {
        super(value, identifier);
    }

    public Meter toBase() {
        return new Meter(getBaseValue());
    }
}
