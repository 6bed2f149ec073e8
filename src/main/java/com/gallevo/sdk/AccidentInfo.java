package com.gallevo.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * The information about an accident passed to the application by
 * {@link GallevoBroadcastReceiver#onAccident(Context, AccidentInfo)}
 */
public class AccidentInfo implements Parcelable {
    /**
     * The ID of the drive in which the accident happened.
     */
    public String driveId;

    /**
     * The ID of the accident.
     */
    public String accidentId;

    /**
     * The time of the accident.
     */
    public long timestampMillis;

    /**
     * The location of the accident.
     */
    @Nullable public LocationPoint location;

    /**
     * The confidence with which the accident was detected.
     */
    @Nullable public GallevoAccidentConfidence confidence;

    /**
     * The tracking ID set by the user for the drive.
     */
    @Nullable public String trackingId;

    /**
     * The session ID set by the user for the drive.
     */
    @Nullable public String sessionId;

    /**
     * Fields stay at their defaults (driveId null, time 0) until the SDK assigns them.
     */
    public AccidentInfo() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order here must match the read order in the private Parcel constructor field
        // for field. Adding, dropping or reordering a field on only one side shifts every later
        // read.
        parcel.writeString(this.driveId);
        parcel.writeString(this.accidentId);
        parcel.writeLong(this.timestampMillis);
        // writeParcelable records the class name before the data, so a null location can be
        // written and read back as null.
        parcel.writeParcelable(this.location, i);
        // The confidence is stored by constant name, or null when unset.
        parcel.writeString(this.confidence == null ? null : this.confidence.name());
        parcel.writeString(this.trackingId);
        parcel.writeString(this.sessionId);
    }

    public static final Creator<AccidentInfo> CREATOR = new Creator<AccidentInfo>() {
        @Override
        public AccidentInfo createFromParcel(Parcel parcel) {
            return new AccidentInfo(parcel);
        }

        @Override
        public AccidentInfo[] newArray(int i) {
            return new AccidentInfo[i];
        }
    };

    private AccidentInfo(Parcel parcel) {
        this.driveId = parcel.readString();
        this.accidentId = parcel.readString();
        this.timestampMillis = parcel.readLong();
        this.location = parcel.readParcelable(LocationPoint.class.getClassLoader());
        String confidenceName = parcel.readString();
        if (confidenceName != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant of
            // GallevoAccidentConfidence. Renaming a constant therefore breaks reading parcels that
            // were written with the old name.
            this.confidence = GallevoAccidentConfidence.valueOf(confidenceName);
        }
        this.trackingId = parcel.readString();
        this.sessionId = parcel.readString();
    }

    /**
     * Compares the same seven fields that hashCode mixes, so equal objects always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccidentInfo that = (AccidentInfo) o;
        if (timestampMillis != that.timestampMillis) return false;
        if (driveId != null ? !driveId.equals(that.driveId) : that.driveId != null) return false;
        if (accidentId != null ? !accidentId.equals(that.accidentId) : that.accidentId != null)
            return false;
        if (location != null ? !location.equals(that.location) : that.location != null)
            return false;
        // Enum constants are singletons, so reference comparison is exact here and also handles
        // null.
        if (confidence != that.confidence) return false;
        if (trackingId != null ? !trackingId.equals(that.trackingId) : that.trackingId != null)
            return false;
        return sessionId != null ? sessionId.equals(that.sessionId) : that.sessionId == null;
    }

    @Override
    public int hashCode() {
        int result = driveId != null ? driveId.hashCode() : 0;
        result = 31 * result + (accidentId != null ? accidentId.hashCode() : 0);
        // Folds the 64-bit time into 32 bits by XOR-ing its high and low halves, as Long.hashCode
        // does.
        result = 31 * result + (int) (timestampMillis ^ (timestampMillis >>> 32));
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (confidence != null ? confidence.hashCode() : 0);
        result = 31 * result + (trackingId != null ? trackingId.hashCode() : 0);
        result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
        return result;
    }
}
