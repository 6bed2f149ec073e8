/*
 * Carries the details of a resumed drive (IDs, start time, the bounds of the interruption gap and
 * an optional insurance period) across processes as an Android Parcel; GallevoBroadcastReceiver
 * reads it from the "data" extra of a resume intent. writeToParcel writes seven values in a fixed
 * order and the private Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so the two must always be edited together. equals and hashCode use the same seven fields,
 * so equal objects hash equally.
 */
package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * Class containing the information about a drive resume.
 */
public class DriveResumeInfo implements Parcelable{
    /**
     * The ID of the drive that was resumed.
     */
    public String driveId;

    /**
     * The start time of the drive.
     */
    public long startTimeMillis;

    /**
     * The tracking ID set by the user for the drive.
     */
    @Nullable public String trackingId;

    /**
     * The session ID set by the user for the drive.
     */
    @Nullable public String sessionId;

    /**
     * Start time of the interruption period.
     */
    public long driveGapStartTimestampMillis;

    /**
     * End time of the interruption period.
     */
    public long driveGapEndTimestampMillis;

    /**
     * Insurance Period going on at the time of Drive Resume
     */
    @Nullable public GallevoInsurancePeriod insurancePeriod;

    /**
     * Leaves the strings and insurancePeriod null and the three timestamps at 0 until the caller
     * sets them.
     */
    public DriveResumeInfo() {}

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Write order is the wire format: adding or moving a field here without the same change in
        // the Parcel constructor shifts every later read.
        parcel.writeString(this.driveId);
        parcel.writeLong(this.startTimeMillis);
        parcel.writeString(this.trackingId);
        parcel.writeString(this.sessionId);
        parcel.writeLong(this.driveGapStartTimestampMillis);
        parcel.writeLong(this.driveGapEndTimestampMillis);
        // The enum goes out as its constant name, or as a null string when absent, so it survives
        // the trip without relying on ordinal positions.
        parcel.writeString(this.insurancePeriod == null ? null : this.insurancePeriod.name());
    }

    /**
     * Android looks up this exact static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<DriveResumeInfo> CREATOR = new Creator<DriveResumeInfo>() {
        @Override
        public DriveResumeInfo createFromParcel(Parcel parcel) {
            return new DriveResumeInfo(parcel);
        }

        @Override
        public DriveResumeInfo[] newArray(int i) {
            // Returns an array of the requested size filled with nulls.
            return new DriveResumeInfo[i];
        }
    };

    private DriveResumeInfo(Parcel parcel) {
        this.driveId = parcel.readString();
        this.startTimeMillis = parcel.readLong();
        this.trackingId = parcel.readString();
        this.sessionId = parcel.readString();
        this.driveGapStartTimestampMillis = parcel.readLong();
        this.driveGapEndTimestampMillis = parcel.readLong();
        String insuranceName = parcel.readString();
        // A null name means no insurance period was written; valueOf throws
        // IllegalArgumentException if the name matches no constant.
        if (insuranceName != null) {
            this.insurancePeriod = GallevoInsurancePeriod.valueOf(insuranceName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DriveResumeInfo that = (DriveResumeInfo) o;
        if (startTimeMillis != that.startTimeMillis) return false;
        if (driveGapStartTimestampMillis != that.driveGapStartTimestampMillis) return false;
        if (driveGapEndTimestampMillis != that.driveGapEndTimestampMillis) return false;
        if (!driveId.equals(that.driveId)) return false;
        // Nullable fields count as equal when both are null.
        if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null)
            return false;
        if (insurancePeriod != null ? !insurancePeriod.equals(that.insurancePeriod) : that.insurancePeriod != null) return false;
        return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;
    }

    @Override
    public int hashCode() {
        int result = driveId.hashCode();
        // Folds the 64-bit time into an int by XOR of its high and low halves: 1 gives 1 ^ 0 = 1,
        // then the running result is multiplied by 31 and added.
        result = 31 * result + (int) (startTimeMillis ^ (startTimeMillis >>> 32));
        result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        result = 31 * result + (int) (driveGapStartTimestampMillis ^ (driveGapStartTimestampMillis >>> 32));
        result = 31 * result + (int) (driveGapEndTimestampMillis ^ (driveGapEndTimestampMillis >>> 32));
        result = 31 * result + (insurancePeriod != null ? insurancePeriod.hashCode() : 0);
        return result;
    }
}
