package com.gallevo.sdk.data;

import androidx.annotation.Keep;

/**
 * A smoothed location fix recorded at the high rate used for trip analysis. It is uploaded as GPS
 * data with a higher sensed frequency.
 */
public class HighFreqGps extends GPS {
    private static final String LOG_TAG = "HighFreqGps";

    /** default constructor */
    @Keep
    public HighFreqGps() {
    }

    /**
     * Builds a high-rate copy of a fix.
     */
    public static class Builder extends GPS.Builder {
        /**
         * Copies the fix's values into the builder one by one. A value not listed here keeps the
         * builder's default in the high-rate copy, so a new GPS field must be added here too.
         */
        public Builder(GPS gps) {
            this.timestamp = gps.timestamp;
            this.altitude = gps.altitude;
            this.latitude = gps.latitude;
            this.longitude = gps.longitude;
            this.course = gps.course;
            this.horizontalAccuracy = gps.horizontalAccuracy;
            this.rawSpeed = gps.rawSpeed;
            this.estimatedSpeed = gps.estimatedSpeed;
            this.smoothedLatitude = gps.smoothedLatitude;
            this.smoothedLongitude = gps.smoothedLongitude;
        }

        /**
         * Overridden so the inherited build() fills a HighFreqGps rather than a plain GPS; the
         * cast in buildHighFreqGps depends on it.
         */
        @Override
        public HighFreqGps create() {
            return new HighFreqGps();
        }

        public HighFreqGps buildHighFreqGps() {
            // build() fills the object made by create(), which is a HighFreqGps here.
            return (HighFreqGps) build();
        }
    }
}
