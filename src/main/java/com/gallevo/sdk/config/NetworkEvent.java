/*
 * Parcelable record of one network request: its name, whether it succeeded, whether it went over
 * Wi-Fi, and its byte count and latency. writeToParcel and the private constructor share one field
 * order that starts with requestName.
 */
package com.gallevo.sdk.config;

import android.os.Parcel;
import android.os.Parcelable;

public final class NetworkEvent implements Parcelable {
    public boolean success;
    public boolean onWifi;
    public long     byteCount;
    public long     latency;
    public String   requestName;

    /**
     * The parameter order puts requestName first, unlike the field list.
     */
    public NetworkEvent(String requestName, boolean success,
                        boolean onWifi,
                        long byteCount, long latency) {
        this.success     = success;
        this.onWifi      = onWifi;
        this.byteCount   = byteCount;
        this.latency     = latency;
        this.requestName = requestName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestName);
        // Parcel has no plain boolean writer in this usage, so each flag is stored as an int: 1
        // for true and 0 for false.
        dest.writeInt(success ? 1 : 0);
        dest.writeInt(onWifi ? 1 : 0);
        dest.writeLong(byteCount);
        dest.writeLong(latency);
    }

    private NetworkEvent(Parcel in) {
        requestName = in.readString();
        // Any non-zero int reads back as true, which matches the 1/0 encoding above.
        success     = in.readInt() != 0;
        onWifi      = in.readInt() != 0;
        byteCount   = in.readLong();
        latency     = in.readLong();
    }

    /**
     * Android finds this CREATOR by name when unparcelling, and it rebuilds the event through the
     * private constructor.
     */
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
