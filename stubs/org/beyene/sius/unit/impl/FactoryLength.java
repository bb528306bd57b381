// A stand-in for the sius units library's FactoryLength (the library is not served), written from the app's calls.
package org.beyene.sius.unit.impl;

import org.beyene.sius.unit.UnitIdentifier;
import org.beyene.sius.unit.length.Foot;
import org.beyene.sius.unit.length.LengthUnit;
import org.beyene.sius.unit.length.Meter;

public final class FactoryLength {

    private FactoryLength() {
    }

    public static Foot foot(double value) {
        return new Foot(value);
    }

    public static Meter meter(double value) {
        return new Meter(value);
    }

    /**
     * A length of the given value in the given length unit.
     */
    public static LengthUnit create(UnitIdentifier identifier, double value) {
        switch (identifier) {
            case METER:
                return meter(value);
            case FOOT:
                return foot(value);
            default:
                throw new IllegalArgumentException(identifier + " is not a length unit");
        }
    }
}
