package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

/**
 * Holds the first and last GPS points of a segment together with their timestamps.
 */
public final class GpsSegment {
    public GPS startGps;
    public GPS endGps;

    // Used to keep track of the timestamp of first and last point.
    public long startTimestamp = -1;
    /**
     * -1 means no GPS point has been set for that end.
     */
    public long endTimestamp = -1;

    public void setStartGps(GPS gps) {
        startTimestamp = gps.timestamp;
        startGps = gps;
    }

    public void setEndGps(GPS gps) {
        endTimestamp = gps.timestamp;
        endGps = gps;
    }
}
