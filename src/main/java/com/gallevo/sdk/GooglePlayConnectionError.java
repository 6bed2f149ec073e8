package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;

/**
 * Represents an error connecting to Google Play services.
 * This can be returned as setting error by {@link Gallevo#getGallevoSettings(Context, GallevoSettingsCallback)}
 */
public final class GooglePlayConnectionError extends GallevoSettingError {

    /**
     * The connection result for the error.
     * Contains targetable error codes that could potentially fix the problem.
     */
    @NonNull public final ConnectionResult connectionResult;

    /**
     * Construction method that should not be called directly.
     * Instances of this class will be delegated to the SDK user as part of the GallevoSettings.
     *
     * @param connectionResult The connection result for the error.
     *                         Contains targetable error codes that could potentially fix the
     *                         problem.
     */
    public GooglePlayConnectionError(@NonNull ConnectionResult connectionResult) {
        // The issue type is fixed here, so every instance reports GOOGLE_PLAY_CONNECTION_ERROR.
        super(GallevoIssueType.GOOGLE_PLAY_CONNECTION_ERROR);
        this.connectionResult = connectionResult;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(this.connectionResult, i);
    }

    public static final Parcelable.Creator<GooglePlayConnectionError> CREATOR = new Parcelable.Creator<GooglePlayConnectionError>() {
        @Override
        public GooglePlayConnectionError createFromParcel(Parcel parcel) {
            return new GooglePlayConnectionError(parcel);
        }

        @Override
        public GooglePlayConnectionError[] newArray(int i) {
            return new GooglePlayConnectionError[i];
        }
    };

    /**
     * super(parcel) must run first so the parcel position lands on the connection result.
     */
    private GooglePlayConnectionError(Parcel parcel) {
        super(parcel);
        this.connectionResult = parcel.readParcelable(ConnectionResult.class.getClassLoader());
    }

}
