// Stand-in for the drone-client library's LatLong, written from the app's calls.
package com.raltatix.services.android.lib.coordinate;

import android.os.Parcel;
import android.os.Parcelable;

/** A latitude/longitude pair in degrees. */
public class LatLong implements Parcelable {

    private final double latitude;
    private final double longitude;

    public LatLong(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "LatLong{" + latitude + ", " + longitude + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<LatLong> CREATOR = new Creator<LatLong>() {
        public LatLong createFromParcel(Parcel in) {
            return new LatLong(in.readDouble(), in.readDouble());
        }

        public LatLong[] newArray(int size) {
            return new LatLong[size];
        }
    };
}
