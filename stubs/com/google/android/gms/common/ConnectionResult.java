package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play services' ConnectionResult. On a device the Play services app does this work;
 * it cannot run here, so these stand-ins do it through the framework. The outcome of connecting a
 * GoogleApiClient: SUCCESS or the error code Play services answered with. Parcelable, as
 * GooglePlayConnectionError parcels it.
 */
public final class ConnectionResult implements Parcelable {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcels only the code; Play services' ConnectionResult also carries a resolution
        // PendingIntent and message.
        out.writeInt(errorCode);
    }

    public static final Parcelable.Creator<ConnectionResult> CREATOR =
            new Parcelable.Creator<ConnectionResult>() {
        @Override
        public ConnectionResult createFromParcel(Parcel in) {
            return new ConnectionResult(in.readInt());
        }

        @Override
        public ConnectionResult[] newArray(int size) {
            return new ConnectionResult[size];
        }
    };
}
