package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class that represents the information about an analyzed drive for the application.
 */
public class AnalyzedDriveInfo extends DriveInfo {

    /**
     * All fields are inherited from DriveInfo; this type exists so drive-analyzed callbacks get a
     * distinct class with its own CREATOR.
     */
    public AnalyzedDriveInfo() {}

    private AnalyzedDriveInfo(Parcel parcel) {
        // Parcel layout is entirely the superclass's, so it must match DriveInfo's writeToParcel.
        super(parcel);
    }

    /**
     * Unparceling through this CREATOR yields an AnalyzedDriveInfo rather than a plain DriveInfo.
     * writeToParcel is inherited unchanged.
     */
    public static final Parcelable.Creator<AnalyzedDriveInfo> CREATOR = new Parcelable.Creator<AnalyzedDriveInfo>() {
        @Override
        public AnalyzedDriveInfo createFromParcel(Parcel parcel) {
            return new AnalyzedDriveInfo(parcel);
        }

        @Override
        public AnalyzedDriveInfo[] newArray(int i) {
            return new AnalyzedDriveInfo[i];
        }
    };
}
