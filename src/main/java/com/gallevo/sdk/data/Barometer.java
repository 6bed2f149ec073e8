package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;

/**
 * An air pressure sample, kept for the window around an accident.
 */
public class Barometer extends DataPoint {
    private static final String LOG_TAG = "Barometer";

    /**
     * Air pressure (hPa)
     */
    public double pressure;

    /** default constructor */
    @Keep
    public Barometer() {
    }

    /**
     * A fixed estimate per point, with pressure counted as one 8-byte double.
     */
    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 8 (pressure) = 16.
        return 16;
    }
}
