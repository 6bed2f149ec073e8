package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' ActivityRecognitionResult. On a device Play services recognises the
 * user's activity and sends the result, in an Intent, to the PendingIntent given to
 * ActivityRecognitionApi; it cannot run here. The result travels in the Intent as the extra
 * {@link #EXTRA_ACTIVITY_RESULT}, and {@link #extractResult(Intent)} reads it back.
 */
public final class ActivityRecognitionResult implements Parcelable {
    public static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    /**
     * @param probableActivities the activities, the most probable first
     * @param time wall-clock time of the result, in ms
     * @param elapsedRealtimeMillis the same time on the elapsed-realtime clock
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
            long elapsedRealtimeMillis) {
        // No checks, while Play services' constructor throws IllegalArgumentException for an empty
        // list or times not above 0.
        this.probableActivities = probableActivities;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    /** The result the Intent carries, or null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(time);
        out.writeLong(elapsedRealtimeMillis);
        out.writeInt(probableActivities.size());
        for (DetectedActivity activity : probableActivities) {
            out.writeInt(activity.getType());
            out.writeInt(activity.getConfidence());
        }
    }

    public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR =
            new Parcelable.Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            long time = in.readLong();
            long elapsedRealtimeMillis = in.readLong();
            int count = in.readInt();
            List<DetectedActivity> activities = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                activities.add(new DetectedActivity(in.readInt(), in.readInt()));
            }
            return new ActivityRecognitionResult(activities, time, elapsedRealtimeMillis);
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
