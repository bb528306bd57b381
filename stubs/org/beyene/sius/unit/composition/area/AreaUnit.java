// A stand-in for the sius units library's AreaUnit (the library is not served), written from the app's calls.
package org.beyene.sius.unit.composition.area;

import org.beyene.sius.unit.Unit;
import org.beyene.sius.unit.UnitIdentifier;

public class AreaUnit extends Unit {

    public AreaUnit(double value, UnitIdentifier identifier) {
        super(value, identifier);
    }

    public SquareMeter toBase() {
        return new SquareMeter(getBaseValue());
    }
}
