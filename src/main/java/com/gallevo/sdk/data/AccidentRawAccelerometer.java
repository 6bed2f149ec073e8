package com.gallevo.sdk.data;

import androidx.annotation.Keep;

/**
 * A raw accelerometer sample kept around an accident; saved only for the window around the event.
 */
public class AccidentRawAccelerometer extends RawAccelerometer {
    private static final String LOG_TAG = "AccidentRawAccelerometer";

    /** default constructor */
    @Keep
    public AccidentRawAccelerometer() {
    }

    /**
     * Copies a raw sample.
     */
    public AccidentRawAccelerometer(RawAccelerometer rawAccelerometer) {
        // Only the three axes and the timestamp are copied; any other field keeps its default.
        this.accelerationX = rawAccelerometer.accelerationX;
        this.accelerationY = rawAccelerometer.accelerationY;
        this.accelerationZ = rawAccelerometer.accelerationZ;
        this.timestamp = rawAccelerometer.timestamp;
    }
}
