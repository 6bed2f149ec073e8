package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.RecordFactory;

/**
 * One location fix, with the smoothed position and speed estimated from the fixes around it.
 */
public class GPS extends DataPoint {
    private static final String LOG_TAG = "GPS";

    /**
     * GPS reading: latitude
     */
    public double latitude;

    /**
     * GPS reading: longitude
     */
    public double longitude;

    /**
     * GPS reading: altitude, in whole meters
     */
    public int altitude;

    /**
     * GPS reading: bearing in whole degrees, -1 when the fix has none
     */
    public int course = -1;

    /**
     * Heading; not measured, so always -1
     */
    public int heading = -1;

    /**
     * GPS reading: horizontal accuracy in whole meters, -1 when the fix has none
     */
    public int horizontalAccuracy = -1;

    /**
     * Vertical accuracy; not measured, so always -1
     */
    public int verticalAccuracy = -1;

    /**
     * GPS reading: speed in meters per second, negative when the fix has none
     */
    public double rawSpeed = -1;

    /**
     * Speed estimated from the surrounding fixes, -1 when not estimated
     */
    public double estimatedSpeed = -1;

    /**
     * Smoothed latitude, -200 when not smoothed
     */
    public double smoothedLatitude = -200;

    /**
     * Smoothed longitude, -200 when not smoothed
     */
    public double smoothedLongitude = -200;

    /** default constructor */
    @Keep
    public GPS() {
    }

    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 2 * 8 (latitude, longitude) + 5 * 4 (altitude, course, heading and the
        // two accuracies) + 4 * 8 (raw and estimated speed, smoothed latitude and longitude) = 76.
        return 76;
    }

    /**
     * Collects the values of a fix; each build() returns a new point. Values a fix lacks keep the
     * "unknown" defaults of GPS.
     */
    public static class Builder extends RecordFactory<GPS> {
        /**
         * Timestamp, altitude and coordinates have no unknown marker and default to 0.
         */
        public long timestamp;
        public int altitude;
        public double latitude;
        public double longitude;
        public int course = -1;
        public int horizontalAccuracy = -1;
        /**
         * -1 marks a missing speed here, though readers should treat any negative rawSpeed as
         * none.
         */
        public double rawSpeed = -1;
        public double estimatedSpeed = -1;
        /**
         * -200 lies outside the range of latitude and longitude, so it can never be a real
         * smoothed value.
         */
        public double smoothedLatitude = -200;
        public double smoothedLongitude = -200;

        /**
         * Creates the empty point that build() fills; subclasses return their own type.
         */
        @Override
        public GPS create() {
            return new GPS();
        }

        /**
         * heading and verticalAccuracy are not copied, so they keep the -1 set by GPS.
         */
        public GPS build() {
            // create() is used instead of new GPS(), so a subclass builder gets its own type
            // filled in.
            GPS gps = create();
            gps.timestamp = timestamp;
            gps.altitude = altitude;
            gps.latitude = latitude;
            gps.longitude = longitude;
            gps.course = course;
            gps.horizontalAccuracy = horizontalAccuracy;
            gps.rawSpeed = rawSpeed;
            gps.estimatedSpeed = estimatedSpeed;
            gps.smoothedLatitude = smoothedLatitude;
            gps.smoothedLongitude = smoothedLongitude;
            return gps;
        }
    }
}
