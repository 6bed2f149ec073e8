/*
 * Holds a latitude and longitude in degrees that other SDK types embed and pass through Android
 * parcels. writeToParcel writes latitude then longitude, and the private parcel constructor reads
 * them back in that same order, so the two must change together.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A geographic location given by latitude and longitude in degrees.
 */
public class LocationPoint implements Parcelable {
    /**
     * The latitude of the location, in degrees.
     */
    public double latitude;

    /**
     * The longitude of the location, in degrees.
     */
    public double longitude;

    public LocationPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
    }

    /**
     * Android looks up this static field by name to rebuild points from a parcel, including those
     * nested in other parcelable types.
     */
    public static final Creator<LocationPoint> CREATOR = new Creator<LocationPoint>() {
        @Override
        public LocationPoint createFromParcel(Parcel parcel) {
            return new LocationPoint(parcel);
        }

        @Override
        public LocationPoint[] newArray(int i) {
            return new LocationPoint[i];
        }
    };

    private LocationPoint(Parcel parcel) {
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationPoint that = (LocationPoint) o;
        // Double.compare keeps equals consistent with the bit-based hashCode below.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        return Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        // Folds the 64 bits into an int by XOR of the high and low halves; a latitude of 0.0 has
        // all-zero bits and contributes 0.
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
