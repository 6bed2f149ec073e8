/*
 * Parcelable pair of DetectionState values for one state machine transition; the metric generator
 * reads it from the transition intent and uses both names as its count keys.
 */
package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class TripStateTransition implements Parcelable {
    public DetectionState fromState;
    public DetectionState toState;

    public TripStateTransition(DetectionState fromState, DetectionState toState) {
        this.fromState = fromState;
        this.toState   = toState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null states are written as null strings, and the order is from, then to.
        dest.writeString(fromState == null ? null : fromState.name());
        dest.writeString(toState == null ? null : toState.name());
    }
	
    private TripStateTransition(Parcel in) {
        // valueOf throws on a null name, so both states must be non-null when sent, and they are
        // read in the same from-then-to order.
        fromState = DetectionState.valueOf(in.readString());
        toState = DetectionState.valueOf(in.readString());
    }

    public static final Creator<TripStateTransition> CREATOR = new Creator<TripStateTransition>() {
        @Override
        public TripStateTransition createFromParcel(Parcel source) {
            return new TripStateTransition(source);
        }

        @Override
        public TripStateTransition[] newArray(int size) {
            return new TripStateTransition[size];
        }
    };
}
