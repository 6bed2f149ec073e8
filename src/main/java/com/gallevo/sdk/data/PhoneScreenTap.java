package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.RecordFactory;

/**
 * A touch on the screen.
 */
public class PhoneScreenTap extends DataPoint {
    private static final String LOG_TAG = "PhoneScreenTap";

    /**
     * Display rotation at the time of the touch (a Surface.ROTATION_* value)
     */
    public int angle;

    /**
     * Whether the touch was inside the app; a touch reported at (0, 0) is outside
     */
    public boolean inApp;

    /** default constructor */
    @Keep
    public PhoneScreenTap() {
    }

    /**
     * The timestamp plus the two fields; change the count with them.
     */
    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 4 (angle) + 1 (inApp) = 13.
        return 13;
    }

    public static class Builder extends RecordFactory<PhoneScreenTap> {
        public long timestamp;
        /**
         * A Surface.ROTATION_* value, so 0 to 3.
         */
        public int angle;
        public boolean inApp;

        @Override
        public PhoneScreenTap create() {
            return new PhoneScreenTap();
        }

        /**
         * Makes a new tap on every call, so the builder can be reused. inApp is taken as it was
         * set; nothing here works it out from a position.
         */
        public PhoneScreenTap build() {
            PhoneScreenTap tap = create();
            tap.timestamp = timestamp;
            tap.angle = angle;
            tap.inApp = inApp;
            return tap;
        }
    }
}
