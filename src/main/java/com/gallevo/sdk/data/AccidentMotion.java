package com.gallevo.sdk.data;

import androidx.annotation.Keep;

/**
 * Orientation sample kept around an accident; saved only for the window around the event.
 */
public class AccidentMotion extends Motion {
    private static final String LOG_TAG = "AccidentMotion";

    /** default constructor */
    @Keep
    public AccidentMotion() {
    }

    /**
     * A Motion.Builder whose build() returns an AccidentMotion.
     */
    public static class Builder extends Motion.Builder {
        @Override
        public AccidentMotion create() {
            // Returning this subtype makes the inherited build() yield an AccidentMotion, not a
            // Motion.
            return new AccidentMotion();
        }
    }
}
