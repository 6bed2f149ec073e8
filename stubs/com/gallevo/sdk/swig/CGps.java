package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's GPS fix (SWIG wrapper; the library is not in this
 * tree, see cdetectorlib). The SDK subclasses it (GpsLocation) and overrides every getter.
 */
public class CGps {
    private final double latitude;
    private final double longitude;
    private final int altitude;
    private final double rawSpeed;
    private final int heading;
    private final int course;
    private final int horizontalAccuracy;
    private final int verticalAccuracy;
    private final long timestamp;
    private final double estimatedSpeed;
    private final double smoothedLatitude;
    private final double smoothedLongitude;

    public CGps(double latitude, double longitude, int altitude, double rawSpeed, int heading,
                int course, int horizontalAccuracy, int verticalAccuracy, long timestamp,
                double estimatedSpeed, double smoothedLatitude, double smoothedLongitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.rawSpeed = rawSpeed;
        this.heading = heading;
        this.course = course;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.timestamp = timestamp;
        this.estimatedSpeed = estimatedSpeed;
        this.smoothedLatitude = smoothedLatitude;
        this.smoothedLongitude = smoothedLongitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAltitude() {
        return altitude;
    }

    public double getRawSpeed() {
        return rawSpeed;
    }

    public int getHeading() {
        return heading;
    }

    public int getCourse() {
        return course;
    }

    public int getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public int getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public double getEstimatedSpeed() {
        return estimatedSpeed;
    }

    public double getSmoothedLatitude() {
        return smoothedLatitude;
    }

    public double getSmoothedLongitude() {
        return smoothedLongitude;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
