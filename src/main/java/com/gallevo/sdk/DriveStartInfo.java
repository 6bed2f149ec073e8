/*
 * Carries the details of a newly started drive (ID, start time, optional start location, tracking
 * and session IDs, insurance period) as an Android Parcel, which GallevoBroadcastReceiver takes
 * from the "data" extra of a drive-start intent. writeToParcel and the private Parcel constructor,
 * reached through CREATOR, write and read six values in one shared order. The nested LocationPoint
 * travels as its own Parcelable. equals and hashCode cover the same six fields.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * The information about the start of the drive passed to the application by
 * {@link GallevoBroadcastReceiver#onDriveStart(Context, DriveStartInfo)}
 */
public class DriveStartInfo implements Parcelable {
    /**
     * The ID of the drive that started.
     */
    public String driveId;

    /**
     * The start time of the drive.
     */
    public long startTimeMillis;

    /**
     * The start location of the drive.
     */
    @Nullable public LocationPoint startLocation;

    /**
     * The tracking ID set by the user for the drive.
     */
    @Nullable public String trackingId;

    /**
     * The session ID set by the user for the drive.
     */ 
    @Nullable public String sessionId;

    /**
     * Insurance Period going on at the time of Drive Start
     */
    @Nullable public GallevoInsurancePeriod insurancePeriod;

    /**
     * Fields start null or 0 for the caller to fill.
     */
    public DriveStartInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.driveId);
        parcel.writeLong(this.startTimeMillis);
        // writeParcelable records the object's class name before its contents and also accepts
        // null, so startLocation can be absent.
        parcel.writeParcelable(this.startLocation, i);
        parcel.writeString(this.trackingId);
        parcel.writeString(this.sessionId);
        // Sent as the constant name, or a null string when there is no period.
        parcel.writeString(this.insurancePeriod == null ? null : this.insurancePeriod.name());
    }

    public static final Creator<DriveStartInfo> CREATOR = new Creator<DriveStartInfo>() {
        @Override
        public DriveStartInfo createFromParcel(Parcel parcel) {
            return new DriveStartInfo(parcel);
        }

        @Override
        public DriveStartInfo[] newArray(int i) {
            // Newly allocated array whose slots are all null.
            return new DriveStartInfo[i];
        }
    };

    private DriveStartInfo(Parcel parcel) {
        this.driveId = parcel.readString();
        this.startTimeMillis = parcel.readLong();
        // The LocationPoint class loader lets the Parcel find and instantiate the class named in
        // the stream; reading must stay at this position to match the write order.
        this.startLocation = parcel.readParcelable(LocationPoint.class.getClassLoader());
        this.trackingId = parcel.readString();
        this.sessionId = parcel.readString();
        String insuranceName = parcel.readString();
        // Only set when a name was written, leaving the field null otherwise.
        if (insuranceName != null) {
            this.insurancePeriod = GallevoInsurancePeriod.valueOf(insuranceName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DriveStartInfo that = (DriveStartInfo) o;
        if (startTimeMillis != that.startTimeMillis) return false;
        if (!driveId.equals(that.driveId)) return false;
        // Two null locations compare equal; otherwise LocationPoint's own equals decides.
        if (startLocation != null ? !startLocation.equals(that.startLocation) : that.startLocation != null)
            return false;
        if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null)
            return false;
        if (insurancePeriod != null ? !insurancePeriod.equals(that.insurancePeriod) : that.insurancePeriod != null) return false;
        return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;
    }

    @Override
    public int hashCode() {
        int result = driveId.hashCode();
        // Long-to-int fold by XOR of the upper and lower 32 bits, combined with the running result
        // times 31.
        result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
        result = 31 * result + (startLocation != null ? startLocation.hashCode() : 0);
        result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
        return result;
    }
}
