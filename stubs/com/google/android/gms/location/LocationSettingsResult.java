package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' LocationSettingsResult: whether the device's location settings
 * satisfy a LocationSettingsRequest. Play services cannot run here; SettingsApi answers from the
 * framework. Parcelable, as GooglePlaySettingsError parcels it.
 */
public final class LocationSettingsResult implements Result, Parcelable {
    private final Status status;

    public LocationSettingsResult(Status status) {
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcels only the code; Play services' result also carries the resolution and settings
        // states.
        out.writeInt(status.getStatusCode());
    }

    public static final Parcelable.Creator<LocationSettingsResult> CREATOR =
            new Parcelable.Creator<LocationSettingsResult>() {
        @Override
        public LocationSettingsResult createFromParcel(Parcel in) {
            return new LocationSettingsResult(new Status(in.readInt()));
        }

        @Override
        public LocationSettingsResult[] newArray(int size) {
            return new LocationSettingsResult[size];
        }
    };
}
