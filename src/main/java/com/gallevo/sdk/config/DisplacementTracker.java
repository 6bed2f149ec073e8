package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

import java.util.LinkedList;

/**
 * Tracks how far the device has moved within a time window: the largest distance from the oldest
 * point of the last maxTimeWindow milliseconds to any later point. The displacement stays
 * negative, meaning not yet known, until minPoints points have been added.
 */
public class DisplacementTracker {
    private final long maxTimeWindow;
    private final int minPoints;
    /**
     * Counts every point ever added, not only those still in the window. The displacement can
     * become known after minPoints adds even when the window holds fewer points.
     */
    private int pointCount = 0;
    // Points of the time window, oldest first. A window longer than the tracker lives, such as a
    // timestamp, keeps every point, so the oldest point never moves.
    private final LinkedList<GPS> windowPoints = new LinkedList<>();
    private double maxDistance = 0;
    private long maxGapMillis = 0;

    /**
     * The last minPoints points, oldest first.
     */
    public final SlidingPointsWindow<GPS> gpsBuffer;
    /**
     * Largest distance in meters from the oldest point of the window; negative while not known.
     */
    public double displacement = -1;
    /**
     * Timestamp of the oldest point of the window, -1 before the first point.
     */
    public long minGpsTimestamp = -1;
    /**
     * Largest gap between two consecutive points of the window, in whole seconds.
     */
    public long maxLatencyDelta = 0;

    public DisplacementTracker(long maxTimeWindow, int minPoints) {
        this.maxTimeWindow = maxTimeWindow;
        this.minPoints = minPoints;
        this.gpsBuffer = new SlidingPointsWindow<>(minPoints, GPS.class);
    }

    public synchronized void addPoint(GPS point) {
        gpsBuffer.add(point);
        pointCount++;
        GPS previous = windowPoints.peekLast();
        windowPoints.add(point);

        boolean oldestDropped = false;
        // A point exactly maxTimeWindow after the oldest stays in the window. With a non-negative
        // window the loop stops at the new point at the latest, so getFirst never runs on an empty
        // list. A point older than the oldest gives a negative difference and removes nothing.
        while (point.timestamp - windowPoints.getFirst().timestamp > maxTimeWindow) {
            windowPoints.removeFirst();
            oldestDropped = true;
        }
        GPS oldest = windowPoints.getFirst();
        if (oldestDropped) {
            // The distances were measured from a point that has left the window, so they are
            // measured again from the new oldest point.
            maxDistance = 0;
            maxGapMillis = 0;
            GPS last = null;
            for (GPS gps : windowPoints) {
                maxDistance = Math.max(maxDistance, distance(oldest, gps));
                if (last != null) {
                    maxGapMillis = Math.max(maxGapMillis, gps.timestamp - last.timestamp);
                }
                last = gps;
            }
        } else {
            // Nothing left the window, so the oldest point is the same as before, and only the new
            // point can raise the maximum distance or gap.
            maxDistance = Math.max(maxDistance, distance(oldest, point));
            if (previous != null) {
                maxGapMillis = Math.max(maxGapMillis, point.timestamp - previous.timestamp);
            }
        }

        minGpsTimestamp = oldest.timestamp;
        // Integer division truncates: a largest gap of 2999 ms reports 2 seconds.
        maxLatencyDelta = maxGapMillis / 1000;
        // With minPoints 5, the first four adds leave the displacement at -1 and the fifth
        // publishes maxDistance.
        displacement = pointCount >= minPoints ? maxDistance : -1;
    }

    private static double distance(GPS from, GPS to) {
        return GeoMath.haversineMeters(from.latitude, from.longitude, to.latitude, to.longitude);
    }
}
