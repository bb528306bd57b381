// A stand-in for the sius units library's Foot (the library is not served), written from the app's calls.
package org.beyene.sius.unit.length;

import org.beyene.sius.unit.UnitIdentifier;

public class Foot extends LengthUnit {

    public Foot(double value) {
        super(value, UnitIdentifier.FOOT);
    }
}
