package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's trip-trail point (SWIG wrapper; the library is not
 * in this tree, see cdetectorlib), which CTripProcessor hands to its Callback for each GPS fix.
 * The speed-limit mark flags the points the SDK's speed-limit query is built from.
 */
public class CTripTrailPoint {
    private final double latitude;
    private final double longitude;
    private final int course;
    private final boolean speedLimitMark;
    private final long timestamp;

    public CTripTrailPoint(double latitude, double longitude, int course, boolean speedLimitMark,
                           long timestamp) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.course = course;
        this.speedLimitMark = speedLimitMark;
        this.timestamp = timestamp;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getCourse() {
        return course;
    }

    public boolean getSpeedLimitMark() {
        return speedLimitMark;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
