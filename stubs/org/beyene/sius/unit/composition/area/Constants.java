// A stand-in for the sius units library's area Constants (the library is not served), written from the app's calls.
package org.beyene.sius.unit.composition.area;

public final class Constants {

    public static final double SQM_PER_SQKM = 1e6;
    /** (1609.344 m)² */
    public static final double SQM_PER_SQMILE = 1609.344 * 1609.344;

    private Constants() {
    }
}
