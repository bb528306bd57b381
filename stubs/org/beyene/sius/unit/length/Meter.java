// A stand-in for the sius units library's Meter (the library is not served), written from the app's calls.
package org.beyene.sius.unit.length;

import org.beyene.sius.unit.UnitIdentifier;

public class Meter extends LengthUnit {

    public Meter(double value) {
        super(value, UnitIdentifier.METER);
    }

    @Override
    public Meter toBase() {
        return this;
    }
}
