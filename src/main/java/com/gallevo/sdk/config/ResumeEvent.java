/*
 * Parcelable pair of a label and a timestamp. writeToParcel and the private constructor use the
 * same order, label first, and a null label passes through unchanged.
 */
package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResumeEvent implements Parcelable {
    public String label;
    public long   timestamp;

    public ResumeEvent(String label, long timestamp) {
        this.label     = label;
        this.timestamp = timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeLong(timestamp);
    }

    /**
     * The read order must match writeToParcel: the string first, then the long.
     */
    private ResumeEvent(Parcel in) {
        label     = in.readString();
        timestamp = in.readLong();
    }

    public static final Creator<ResumeEvent> CREATOR = new Creator<ResumeEvent>() {
        @Override
        public ResumeEvent createFromParcel(Parcel parcel) {
            return new ResumeEvent(parcel);
        }

        @Override
        public ResumeEvent[] newArray(int i) {
            return new ResumeEvent[i];
        }
    };
}
