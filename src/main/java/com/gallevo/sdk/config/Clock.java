/*
 * Gives wall-clock milliseconds derived from the monotonic elapsed-realtime clock, so timestamps
 * advance evenly even if the device's wall clock is changed later. One static TimeSource serves
 * both public calls. DefaultTimeSource samples both clocks once and offsets elapsed time by their
 * difference.
 */
package com.gallevo.sdk.config;

import android.os.SystemClock;

import java.util.Date;

public final class Clock {
    private static TimeSource instance = new DefaultTimeSource();

    public static long getTimestamp() {
        return instance.getTimestamp();
    }

    public static long convertElapsedToWallTime(long elapsedTime) {
        return instance.convertElapsedToWallTime(elapsedTime);
    }

    public static void reset() {
    }

    public interface TimeSource {
        /**
         * Return the current wall clock time in milliseconds.
         *
         * @return the current wall clock time.
         */
        long getTimestamp();

        /**
         * Convert elapsed realtime to wall clock time.
         */
        long convertElapsedToWallTime(long elapsedTime);
    }

    static final class DefaultTimeSource implements TimeSource {
        /**
         * Both bases are captured once, when the class initializes, so later wall clock changes
         * don't affect results.
         */
        private final static long wallClockBaseMillis = new Date().getTime();
        private final static long elapsedBaseMillis = SystemClock.elapsedRealtime();

        private DefaultTimeSource() {
        }

        @Override
        public long getTimestamp() {
            return convertElapsedToWallTime(SystemClock.elapsedRealtime());
        }

        @Override
        public long convertElapsedToWallTime(long elapsedTime) {
            // Example: base wall time 1,000,000 and base elapsed 5,000, so an elapsed reading of
            // 8,000 maps to 1,003,000.
            return wallClockBaseMillis + (elapsedTime - elapsedBaseMillis);
        }
    }
}
