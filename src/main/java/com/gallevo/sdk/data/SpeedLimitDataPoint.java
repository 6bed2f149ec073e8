package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;

/**
 * Data point carrying an opaque speed limit payload with its collection timestamp.
 */
public class SpeedLimitDataPoint extends DataPoint {
    private static final String LOG_TAG = "SpeedLimitDataPoint";

    /** speed limit information, optional */
    public byte[] speedLimitData;

    /** default constructor */
    @Keep
    public SpeedLimitDataPoint() {
    }

    /**
     * Construct a new speed limit datapoint
     *
     * @param timestamp of the data collection
     * @param speedLimitData the speed data encoded in bytes.
     */
    public SpeedLimitDataPoint(long timestamp, byte[] speedLimitData) {
        this.timestamp = timestamp;
        this.speedLimitData = speedLimitData;
    }

    @Override
    public int uploadSizeBytes() {
        // Payload length plus 8 bytes for the long timestamp; a null payload counts as 0, giving
        // 8.
        int size = 0;
        if (speedLimitData != null) {
            size += speedLimitData.length;
        }
        // add timestamp
        size += 8;
        return size;
    }
}
