package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;

/**
 * A raw accelerometer sample, gravity included (m/s^2).
 */
public class RawAccelerometer extends DataPoint {
    private static final String LOG_TAG = "RawAccelerometer";

    /**
     * Acceleration along the device X axis
     */
    public double accelerationX;

    /**
     * Acceleration along the device Y axis
     */
    public double accelerationY;

    /**
     * Acceleration along the device Z axis
     */
    public double accelerationZ;

    /** default constructor */
    @Keep
    public RawAccelerometer() {
    }

    /**
     * The timestamp and three doubles; keep the count in step with the fields.
     */
    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 3 * 8 (acceleration) = 32.
        return 32;
    }
}
