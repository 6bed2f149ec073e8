package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * An event detected during a drive, reported in {@link DriveInfo#events}.
 */
public class GallevoEvent implements Parcelable {
    /**
     * Details of a speeding event; speeds are in meters per second, -1 when not known.
     */
    public class SpeedingInfo {
        /**
         * The posted speed limit.
         */
        public double speedLimit;

        /**
         * The highest speed of the user during the event.
         */
        public double maxSpeed;

        /**
         * The average speed of the user during the event.
         */
        public double avgSpeed;
    }

    /**
     * The type of the event.
     */
    public GallevoEventType eventType;

    /**
     * The start time of the event.
     */
    public long startTimestampMillis;

    /**
     * The end time of the event.
     */
    public long endTimestampMillis;

    /**
     * The location where the event started.
     */
    public LocationPoint startLocation;

    /**
     * The location where the event ended.
     */
    public LocationPoint endLocation;

    /**
     * The severity of the event.
     */
    public GallevoEventSeverity severity;

    /**
     * Speeding details, set only for {@link GallevoEventType#SPEEDING} events.
     */
    @Nullable public SpeedingInfo speedingInfo;

    /**
     * The direction of the turn, set only for {@link GallevoEventType#HARD_TURN} events.
     */
    @Nullable public GallevoTurnDirection turnDirection;

    /**
     * Fields stay at their defaults until the SDK assigns them.
     */
    public GallevoEvent() {}

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the private GallevoEvent(Parcel) constructor. That includes the
     * flag-then-three-doubles block for speeding.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Enums are stored by constant name, or null when unset.
        parcel.writeString(this.eventType == null ? null : this.eventType.name());
        parcel.writeLong(this.startTimestampMillis);
        parcel.writeLong(this.endTimestampMillis);
        // Both locations carry their class name, so either may be null and is read back as null.
        parcel.writeParcelable(this.startLocation, i);
        parcel.writeParcelable(this.endLocation, i);
        parcel.writeString(this.severity == null ? null : this.severity.name());
        // A leading flag tells the reader whether the three speeding values follow.
        parcel.writeInt(this.speedingInfo == null ? 0 : 1);
        if (this.speedingInfo != null) {
            parcel.writeDouble(this.speedingInfo.speedLimit);
            parcel.writeDouble(this.speedingInfo.maxSpeed);
            parcel.writeDouble(this.speedingInfo.avgSpeed);
        }
        parcel.writeString(this.turnDirection == null ? null : this.turnDirection.name());
    }

    public static final Creator<GallevoEvent> CREATOR = new Creator<GallevoEvent>() {
        @Override
        public GallevoEvent createFromParcel(Parcel parcel) {
            return new GallevoEvent(parcel);
        }

        @Override
        public GallevoEvent[] newArray(int i) {
            return new GallevoEvent[i];
        }
    };

    private GallevoEvent(Parcel parcel) {
        String typeName = parcel.readString();
        if (typeName != null) {
            // valueOf throws IllegalArgumentException for a name that is not a GallevoEventType
            // constant. The same holds for severity and turnDirection below.
            this.eventType = GallevoEventType.valueOf(typeName);
        }
        this.startTimestampMillis = parcel.readLong();
        this.endTimestampMillis = parcel.readLong();
        this.startLocation = parcel.readParcelable(LocationPoint.class.getClassLoader());
        this.endLocation = parcel.readParcelable(LocationPoint.class.getClassLoader());
        String severityName = parcel.readString();
        if (severityName != null) {
            this.severity = GallevoEventSeverity.valueOf(severityName);
        }
        // Any nonzero flag means the three doubles follow. The writer only ever writes 0 or 1.
        if (parcel.readInt() != 0) {
            // SpeedingInfo is an inner, non-static class, so this instance is bound to the event
            // being built. Code elsewhere needs an event to create one, as event.new
            // SpeedingInfo().
            this.speedingInfo = new SpeedingInfo();
            this.speedingInfo.speedLimit = parcel.readDouble();
            this.speedingInfo.maxSpeed = parcel.readDouble();
            this.speedingInfo.avgSpeed = parcel.readDouble();
        }
        String directionName = parcel.readString();
        if (directionName != null) {
            this.turnDirection = GallevoTurnDirection.valueOf(directionName);
        }
    }
}
