package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;

/**
 * Feature derived from GPS data, part of the trip summary data; it has no fields of its own.
 */
public class GPSDerivedFeature extends DataPoint {
    private static final String LOG_TAG = "GPSDerivedFeature";

    /** default constructor */
    @Keep
    public GPSDerivedFeature() {
    }

    /**
     * With no fields of its own, the inherited timestamp is all this type counts; keep the size in
     * step if fields are ever added.
     */
    @Override
    public int uploadSizeBytes() {
        // Only the 8-byte timestamp.
        return 8;
    }
}
