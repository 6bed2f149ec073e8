package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location on the route of a drive together with the time it was recorded.
 */
public class LocationPointWithTimestamp implements Parcelable {
    /**
     * The recorded location.
     */
    public LocationPoint location;

    /**
     * The time the location was recorded, in milliseconds since the epoch.
     */
    public long timestamp;

    /**
     * The given LocationPoint is stored as is, not copied, so later changes to it show here.
     */
    public LocationPointWithTimestamp(LocationPoint location, long timestamp) {
        this.location = location;
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The location is written with its class name, so it may be null. It must be read back
        // before the timestamp.
        parcel.writeParcelable(this.location, i);
        parcel.writeLong(this.timestamp);
    }

    public static final Creator<LocationPointWithTimestamp> CREATOR =
            new Creator<LocationPointWithTimestamp>() {
        @Override
        public LocationPointWithTimestamp createFromParcel(Parcel parcel) {
            return new LocationPointWithTimestamp(parcel);
        }

        @Override
        public LocationPointWithTimestamp[] newArray(int i) {
            return new LocationPointWithTimestamp[i];
        }
    };

    private LocationPointWithTimestamp(Parcel parcel) {
        // This class loader is used to find the class named in the parcel.
        this.location = parcel.readParcelable(LocationPoint.class.getClassLoader());
        this.timestamp = parcel.readLong();
    }
}
