package com.gallevo.sdk.data;

import androidx.annotation.Keep;

/**
 * Raw gravity data type for the window around an accident; no samples are recorded.
 */
public class AccidentRawGravity extends RawGravity {
    /**
     * Adds no fields; the type differs from RawGravity only by name.
     */
    private static final String LOG_TAG = "AccidentRawGravity";

    /** default constructor */
    @Keep
    public AccidentRawGravity() {
    }
}
