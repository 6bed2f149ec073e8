package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;

/**
 * Raw gravity sensor data type; registered so the type is known, but no samples are recorded.
 */
public class RawGravity extends DataPoint {
    private static final String LOG_TAG = "RawGravity";

    /** default constructor */
    @Keep
    public RawGravity() {
    }

    /**
     * No samples are recorded, so only the inherited timestamp is counted.
     */
    @Override
    public int uploadSizeBytes() {
        // Only the 8-byte timestamp.
        return 8;
    }
}
