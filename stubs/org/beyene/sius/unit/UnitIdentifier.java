// A stand-in for the sius units library's UnitIdentifier (the library is not served), written from the app's calls.
package org.beyene.sius.unit;

import org.beyene.sius.unit.composition.area.Constants;

/**
 * Each unit with its dimension, its size in the dimension's base unit (metre, square metre, metre
 * per second) and its symbol.
 */
public enum UnitIdentifier {
    METER(Dimension.LENGTH, 1, "m"),
    FOOT(Dimension.LENGTH, 0.3048, "ft"),
    SQUARE_METER(Dimension.AREA, 1, "m²"),
    SQUARE_KILOMETER(Dimension.AREA, Constants.SQM_PER_SQKM, "km²"),
    SQUARE_MILLIMETER(Dimension.AREA, 1e-6, "mm²"),
    SQUARE_MILE(Dimension.AREA, Constants.SQM_PER_SQMILE, "mi²"),
    SQUARE_FOOT(Dimension.AREA, 0.3048 * 0.3048, "ft²"),
    SQUARE_INCH(Dimension.AREA, 0.0254 * 0.0254, "in²"),
    METER_PER_SECOND(Dimension.SPEED, 1, "m/s"),
    MILES_PER_HOUR(Dimension.SPEED, 1609.344 / 3600, "mph");

    public enum Dimension {LENGTH, AREA, SPEED}

    private final Dimension dimension;
    private final double baseFactor;
    private final String symbol;

    UnitIdentifier(Dimension dimension, double baseFactor, String symbol) {
        this.dimension = dimension;
        this.baseFactor = baseFactor;
        this.symbol = symbol;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * How many base units one of this unit makes.
     */
    public double getBaseFactor() {
        return baseFactor;
    }

    public String getSymbol() {
        return symbol;
    }
}
