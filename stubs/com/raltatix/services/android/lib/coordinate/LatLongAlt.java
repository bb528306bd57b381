// Stand-in for the drone-client library's LatLongAlt, written from the app's calls.
package com.raltatix.services.android.lib.coordinate;

import android.os.Parcel;

/** A position with an altitude in metres. */
public class LatLongAlt extends LatLong {

    private final double altitude;

    public LatLongAlt(double latitude, double longitude, double altitude) {
        super(latitude, longitude);
        this.altitude = altitude;
    }

    public LatLongAlt(LatLong position, double altitude) {
        this(position.getLatitude(), position.getLongitude(), altitude);
    }

    public double getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        return "LatLongAlt{" + getLatitude() + ", " + getLongitude() + ", " + altitude + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(altitude);
    }

    public static final Creator<LatLongAlt> CREATOR = new Creator<LatLongAlt>() {
        public LatLongAlt createFromParcel(Parcel in) {
            return new LatLongAlt(in.readDouble(), in.readDouble(), in.readDouble());
        }

        public LatLongAlt[] newArray(int size) {
            return new LatLongAlt[size];
        }
    };
}
