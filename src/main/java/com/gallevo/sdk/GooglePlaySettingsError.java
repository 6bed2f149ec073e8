package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.location.LocationSettingsResult;

/**
 * Represents a Google Location Settings error.
 * This can be returned as setting error by {@link Gallevo#getGallevoSettings(Context, GallevoSettingsCallback)}
 */
public final class GooglePlaySettingsError extends GallevoSettingError {

    /**
     * The Google location service settings result upon checking them.
     * Contains targetable error codes that could potentially fix the problem.
     */
    @NonNull public final LocationSettingsResult googlePlaySettingsResult;

    /**
     * Construction method that should not be called directly.
     * Instances of this class will be delegated to the SDK user as part of the GallevoSettings.
     *
     * @param googlePlaySettingsResult    The Google location service settings result upon checking
     *                                    them.
     *                                    Contains targetable error codes that could potentially fix
     *                                    the problem.
     */
    public GooglePlaySettingsError(@NonNull LocationSettingsResult googlePlaySettingsResult) {
        // Always tagged GOOGLE_PLAY_SETTINGS_ERROR regardless of the result passed in.
        super(GallevoIssueType.GOOGLE_PLAY_SETTINGS_ERROR);
        this.googlePlaySettingsResult = googlePlaySettingsResult;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(this.googlePlaySettingsResult, i);
    }

    public static final Parcelable.Creator<GooglePlaySettingsError> CREATOR = new Parcelable.Creator<GooglePlaySettingsError>() {
        @Override
        public GooglePlaySettingsError createFromParcel(Parcel parcel) {
            return new GooglePlaySettingsError(parcel);
        }

        @Override
        public GooglePlaySettingsError[] newArray(int i) {
            return new GooglePlaySettingsError[i];
        }
    };

    /**
     * Reads the superclass part first, then the settings result with its own class loader.
     */
    private GooglePlaySettingsError(Parcel parcel) {
        super(parcel);
        this.googlePlaySettingsResult = parcel.readParcelable(LocationSettingsResult.class.getClassLoader());
    }

}
