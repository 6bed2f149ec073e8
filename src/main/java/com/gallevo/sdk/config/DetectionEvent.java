/*
 * Carries one detection result across process or component boundaries as a Parcelable.
 * writeToParcel and the private Parcel constructor must read and write the seven fields in the
 * same order, and CREATOR is the entry point Android uses to rebuild an instance. Enums travel as
 * their constant names, so renaming a DetectionState or TripStartReason constant makes older
 * parcels fail to decode.
 */
package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable describing how MAYBE_IN_DRIVE was left: the next state, how long it lasted, the trip
 * start reason, its GPS point count, the end reason and the in-vehicle confidences.
 */
public final class DetectionEvent implements Parcelable {

    public DetectionState   nextState;
    public long             duration;
    public TripStartReason  startReason;
    public int              gpsPointCount;
    public String           endReason;
    public int              currentInVehicleConfidence;
    public int              previousInVehicleConfidence;

    public DetectionEvent(DetectionState nextState, long duration,
                          TripStartReason startReason, int gpsPointCount, String endReason,
                          int currentInVehicleConfidence, int previousInVehicleConfidence) {
        this.nextState                   = nextState;
        this.duration                    = duration;
        this.startReason                 = startReason;
        this.gpsPointCount               = gpsPointCount;
        this.endReason                   = endReason;
        this.currentInVehicleConfidence  = currentInVehicleConfidence;
        this.previousInVehicleConfidence = previousInVehicleConfidence;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null enum is written as a null string instead of throwing. The reading side still
        // rejects that null, as the constructor's note explains.
        dest.writeString(nextState == null ? null : nextState.name());
        dest.writeLong(duration);
        dest.writeString(startReason == null ? null : startReason.name());
        dest.writeInt(gpsPointCount);
        // endReason is a plain string, so it survives null in both directions.
        dest.writeString(endReason);
        dest.writeInt(currentInVehicleConfidence);
        dest.writeInt(previousInVehicleConfidence);
    }
    
    /**
     * Field order must match writeToParcel. valueOf throws on a null name, so nextState and
     * startReason must be non-null when sent.
     */
    private DetectionEvent(Parcel in) {
        nextState = DetectionState.valueOf(in.readString());
        duration = in.readLong();
        startReason = TripStartReason.valueOf(in.readString());
        gpsPointCount = in.readInt();
        endReason = in.readString();
        currentInVehicleConfidence = in.readInt();
        previousInVehicleConfidence = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field by name to unparcel the class; it delegates to
     * the private constructor.
     */
    public static final Creator<DetectionEvent> CREATOR = new Creator<DetectionEvent>() {
        @Override
        public DetectionEvent createFromParcel(Parcel source) {
            return new DetectionEvent(source);
        }

        @Override
        public DetectionEvent[] newArray(int size) {
            return new DetectionEvent[size];
        }
    };
}
