/*
 * Reports one GPS usage measurement as a Parcelable broadcast. broadcast builds the instance and
 * sends it through BroadcastHelper, using "gps_usage_event" as both the intent action and the
 * extra key, so receivers must read the extra under that same key. Both constructors are private,
 * so instances come only from broadcast or from CREATOR.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class DetectionEventLogger implements Parcelable {
    /**
     * The constant names are the parcel format for state, so renaming one breaks decoding of
     * parcels written with the old name.
     */
    public enum GpsUsageState {
        afterTripEnd,
        inTrip,
        falseInDetection
    }

    public GpsUsageState state;
    public long          duration;
    public String        detail;
    /**
     * Number of GPS points over the duration.
     */
    public int           gpsPointCount;

    /**
     * Only broadcast calls this constructor; it stores the values as given, without checking them.
     */
    private DetectionEventLogger(GpsUsageState state, long duration, String detail,
                                 int gpsPointCount) {
        this.state = state;
        this.duration = duration;
        this.detail = detail;
        this.gpsPointCount = gpsPointCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null state is written as a null string.
        dest.writeString(state == null ? null : state.name());
        dest.writeLong(duration);
        dest.writeString(detail);
        dest.writeInt(gpsPointCount);
    }

    private DetectionEventLogger(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them. valueOf throws on a null name,
        // so a logger sent with a null state cannot be rebuilt.
        state = GpsUsageState.valueOf(in.readString());
        duration = in.readLong();
        detail = in.readString();
        gpsPointCount = in.readInt();
    }

    public static void broadcast(Context context, GpsUsageState state, long duration,
                                 String detail, int gpsPointCount) {

        BroadcastHelper broadcastHelper = BroadcastHelper.getInstance(context);

        DetectionEventLogger logger = new DetectionEventLogger(state, duration, detail,
                                                               gpsPointCount);

        Intent intent = new Intent();
        intent.setAction("gps_usage_event");
        intent.putExtra("gps_usage_event", logger);
        // The intent sets no target class; delivery depends on BroadcastHelper and on whoever
        // registered for this action.
        broadcastHelper.sendBroadcast(intent);
    }

    public static final Creator<DetectionEventLogger> CREATOR = new Creator<DetectionEventLogger>() {
        @Override
        public DetectionEventLogger createFromParcel(Parcel source) {
            return new DetectionEventLogger(source);
        }

        @Override
        public DetectionEventLogger[] newArray(int size) {
            return new DetectionEventLogger[size];
        }
    };
}
