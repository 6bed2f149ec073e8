/*
 * Marks the drive-end report that GallevoBroadcastReceiver fills and passes to onDriveEnd. It adds
 * no fields, so its parcel layout is the inherited DriveInfo one, and its own CREATOR makes
 * unparceling produce this subtype.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class that represents estimated information about a drive end for the application.
 */
public class EstimatedDriveInfo extends DriveInfo {

    public EstimatedDriveInfo() {}

    private EstimatedDriveInfo(Parcel parcel) {
        // Delegates every read to DriveInfo's Parcel constructor.
        super(parcel);
    }

    public static final Parcelable.Creator<EstimatedDriveInfo> CREATOR = new Parcelable.Creator<EstimatedDriveInfo>() {
        @Override
        public EstimatedDriveInfo createFromParcel(Parcel parcel) {
            return new EstimatedDriveInfo(parcel);
        }

        @Override
        public EstimatedDriveInfo[] newArray(int i) {
            return new EstimatedDriveInfo[i];
        }
    };
}
