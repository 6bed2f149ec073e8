package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable describing a detection transition with its codes and trip id.
 */
public final class DetectionEvent implements Parcelable {

    public DetectionState   previousState;
    public long             timestamp;
    public TripStartReason  currentState;
    public int              durationCode;
    public String           tripId;
    public int              speedCode;
    public int              angleCode;

    public DetectionEvent(DetectionState previousState, long timestamp,
                          TripStartReason currentState, int durationCode, String tripId,
                          int speedCode, int angleCode) {
        this.previousState = previousState;
        this.timestamp     = timestamp;
        this.currentState  = currentState;
        this.durationCode  = durationCode;
        this.tripId        = tripId;
        this.speedCode     = speedCode;
        this.angleCode     = angleCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Enums travel as their names, and nulls are written as null strings.
        dest.writeString(previousState == null ? null : previousState.name());
        dest.writeLong(timestamp);
        dest.writeString(currentState == null ? null : currentState.name());
        dest.writeInt(durationCode);
        dest.writeString(tripId);
        dest.writeInt(speedCode);
        dest.writeInt(angleCode);
    }
    
    /**
     * Field order must match writeToParcel. valueOf throws on a null name, so previousState and
     * currentState must be non-null when sent.
     */
    private DetectionEvent(Parcel in) {
        previousState = DetectionState.valueOf(in.readString());
        timestamp = in.readLong();
        currentState = TripStartReason.valueOf(in.readString());
        durationCode = in.readInt();
        tripId = in.readString();
        speedCode = in.readInt();
        angleCode = in.readInt();
    }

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
