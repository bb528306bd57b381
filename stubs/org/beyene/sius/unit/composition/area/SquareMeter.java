// A stand-in for the sius units library's SquareMeter (the library is not served), written from the app's calls.
package org.beyene.sius.unit.composition.area;

import org.beyene.sius.unit.UnitIdentifier;

public class SquareMeter extends AreaUnit {

    public SquareMeter(double value) {
        super(value, UnitIdentifier.SQUARE_METER);
    }

    @Override
    public SquareMeter toBase() {
        return this;
    }
}
