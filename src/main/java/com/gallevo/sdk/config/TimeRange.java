/*
 * Immutable pair of start and end values with value equality; nothing checks that start is not
 * after end.
 */
package com.gallevo.sdk.config;

public final class TimeRange {
    public final long start;
    public final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final TimeRange timeRange = (TimeRange) o;

        return start == timeRange.start && end == timeRange.end;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit value into an int, since >>> binds tighter than ^, giving start ^
        // (start >>> 32); the two halves are then combined with the multiplier 31.
        int result = (int) (start ^ start >>> 32);
        result = 31 * result + (int) (end ^ end >>> 32);
        return result;
    }

    @Override
    public String toString() {
        return "TimeRange{" +
                "start=" + start +
                ", end=" + end +
                '}';
    }
}
