// A stand-in for the sius units library's unit base (the library is not served), written from the app's calls.
package org.beyene.sius.unit;

import java.text.DecimalFormat;

/**
 * A value in one unit. Two units are equal when they have the same unit and value.
 */
public abstract class Unit {

    private final double value;
    private final UnitIdentifier identifier;

    protected Unit(double value, UnitIdentifier identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    public double getValue() {
        return value;
    }

    public UnitIdentifier getIdentifier() {
        return identifier;
    }

    public String getUnitSymbol() {
        return identifier.getSymbol();
    }

    /**
     * The value in the dimension's base unit.
     */
    protected double getBaseValue() {
        return value * identifier.getBaseFactor();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Unit && ((Unit) o).identifier == identifier
                && Double.compare(((Unit) o).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return identifier.hashCode() * 31 + Double.valueOf(value).hashCode();
    }

    /**
     * The value with at most two decimals, then the symbol, e.g. "15 m" or "49.21 ft".
     */
    @Override
    public String toString() {
        return new DecimalFormat("0.##").format(value) + " " + getUnitSymbol();
    }
}
