package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class NetworkEvent implements Parcelable {
    public boolean started;
    public boolean ended;
    public long     startTime;
    public long     endTime;
    public String   detectorId;

    /**
     * The parameter order puts detectorId first, unlike the field list.
     */
    public NetworkEvent(String detectorId, boolean started,
                        boolean ended,
                        long startTime, long endTime) {
        this.started    = started;
        this.ended      = ended;
        this.startTime  = startTime;
        this.endTime    = endTime;
        this.detectorId = detectorId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(detectorId);
        // Booleans travel as ints 1/0; any nonzero value reads back as true.
        dest.writeInt(started ? 1 : 0);
        dest.writeInt(ended ? 1 : 0);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }

    /**
     * Must read in the same order writeToParcel writes.
     */
    private NetworkEvent(Parcel in) {
        detectorId = in.readString();
        started    = in.readInt() != 0;
        ended      = in.readInt() != 0;
        startTime  = in.readLong();
        endTime    = in.readLong();
    }

    public static final Creator<NetworkEvent> CREATOR = new Creator<NetworkEvent>() {
        @Override
        public NetworkEvent createFromParcel(Parcel parcel) {
            return new NetworkEvent(parcel);
        }

        @Override
        public NetworkEvent[] newArray(int i) {
            return new NetworkEvent[i];
        }
    };
}
