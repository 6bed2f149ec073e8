package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The information about a drive passed to the application at drive end and after analysis; see
 * {@link EstimatedDriveInfo} and {@link AnalyzedDriveInfo}.
 */
public class DriveInfo implements Parcelable {
    /**
     * The ID of the drive.
     */
    public String driveId;

    /**
     * The tracking ID set by the user for the drive.
     */
    @Nullable public String trackingId;

    /**
     * The session ID set by the user for the drive.
     */
    @Nullable public String sessionId;

    /**
     * The start time of the drive.
     */
    public long startTimeMillis;

    /**
     * The end time of the drive.
     */
    public long endTimeMillis;

    /**
     * The type of the drive.
     */
    public GallevoDriveType driveType;

    /**
     * Whether the user was the driver or a passenger, or null when not known.
     */
    @Nullable public GallevoUserMode userMode;

    /**
     * The position of the phone during the drive.
     */
    public PhonePosition phonePosition;

    /**
     * Insurance Period going on during the drive.
     */
    @Nullable public GallevoInsurancePeriod insurancePeriod;

    /**
     * The distance of the drive, in meters.
     */
    public double distanceMeters;

    /**
     * The average speed of the drive, in meters per second.
     */
    public double averageSpeed;

    /**
     * The maximum speed of the drive, in meters per second.
     */
    public double maxSpeed;

    /**
     * The route of the drive.
     */
    public List<LocationPointWithTimestamp> waypoints;

    /**
     * The events detected during the drive.
     */
    public List<GallevoEvent> events = new ArrayList<>();

    /**
     * The score of the drive.
     */
    public DriveScore score = new DriveScore();

    /**
     * Fields stay at their defaults (no events, score -1) until the SDK assigns them.
     */
    public DriveInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Every write must be matched, in the same order, by a read in the protected
        // DriveInfo(Parcel) constructor. AnalyzedDriveInfo shares this layout.
        parcel.writeString(this.driveId);
        parcel.writeString(this.trackingId);
        parcel.writeString(this.sessionId);
        parcel.writeLong(this.startTimeMillis);
        parcel.writeLong(this.endTimeMillis);
        // Enums are stored by constant name, or null when unset.
        parcel.writeString(this.driveType == null ? null : this.driveType.name());
        parcel.writeString(this.userMode == null ? null : this.userMode.name());
        parcel.writeString(this.phonePosition == null ? null : this.phonePosition.name());
        parcel.writeString(this.insurancePeriod == null ? null : this.insurancePeriod.name());
        parcel.writeDouble(this.distanceMeters);
        parcel.writeDouble(this.averageSpeed);
        parcel.writeDouble(this.maxSpeed);
        // writeTypedList writes each element without its class name, so the reader must use
        // LocationPointWithTimestamp.CREATOR and GallevoEvent.CREATOR. A subclass element would
        // come back as the base type.
        parcel.writeTypedList(this.waypoints);
        parcel.writeTypedList(this.events);
        // A null score is written as -1, the same value as "no score". A reader therefore always
        // gets a DriveScore, with gallevoScore -1.
        parcel.writeInt(this.score == null ? -1 : this.score.gallevoScore);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; subclasses pass their parcel here.
     */
    protected DriveInfo(Parcel parcel) {
        this.driveId = parcel.readString();
        this.trackingId = parcel.readString();
        this.sessionId = parcel.readString();
        this.startTimeMillis = parcel.readLong();
        this.endTimeMillis = parcel.readLong();
        String driveTypeName = parcel.readString();
        if (driveTypeName != null) {
            // valueOf throws IllegalArgumentException for an unknown name, so renaming a constant
            // breaks parcels written with the old name.
            this.driveType = GallevoDriveType.valueOf(driveTypeName);
        }
        String userModeName = parcel.readString();
        if (userModeName != null) {
            this.userMode = GallevoUserMode.valueOf(userModeName);
        }
        String phonePositionName = parcel.readString();
        if (phonePositionName != null) {
            this.phonePosition = PhonePosition.valueOf(phonePositionName);
        }
        String insuranceName = parcel.readString();
        if (insuranceName != null) {
            this.insurancePeriod = GallevoInsurancePeriod.valueOf(insuranceName);
        }
        this.distanceMeters = parcel.readDouble();
        this.averageSpeed = parcel.readDouble();
        this.maxSpeed = parcel.readDouble();
        // A null list is written as length -1 and read back as null.
        this.waypoints = parcel.createTypedArrayList(LocationPointWithTimestamp.CREATOR);
        // This replaces the initializer's empty list. If the writer's events was null, events is
        // null here.
        this.events = parcel.createTypedArrayList(GallevoEvent.CREATOR);
        // score still holds the field initializer's DriveScore, because initializers run before
        // this body. Only gallevoScore travels through the parcel.
        this.score.gallevoScore = parcel.readInt();
    }

    public static final Creator<DriveInfo> CREATOR = new Creator<DriveInfo>() {
        @Override
        public DriveInfo createFromParcel(Parcel parcel) {
            return new DriveInfo(parcel);
        }

        @Override
        public DriveInfo[] newArray(int i) {
            return new DriveInfo[i];
        }
    };
}
