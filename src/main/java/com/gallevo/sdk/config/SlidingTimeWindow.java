package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Sliding window modeled as an ordered list (by timestamp) of the same type of data points
 *
 * @param <TDataPoint> the data type
 */
public final class SlidingTimeWindow<TDataPoint extends Timestamped> {
    private final Class<? extends TDataPoint> dataPointClass;
    private int windowMillis;
    private LinkedList<TDataPoint> points;

    /**
     * Constructor of the sliding window. Initializes the window in ms
     *
     * @param windowSeconds    the number of seconds this window can hold
     * @param dataPointClass the datapoint class type
     */
    public SlidingTimeWindow(int windowSeconds, @NonNull Class<TDataPoint> dataPointClass) {
        // Seconds become milliseconds in int arithmetic; for example 60 gives 60000.
        windowMillis = windowSeconds * 1000;
        this.dataPointClass = dataPointClass;
        points = new LinkedList<>();
    }

    /**
     * Adds a new point to the window, maintaining ordering invariant
     *
     * @param point the datapoint to be added
     */
    public synchronized void add(TDataPoint point) {
        if (point == null) {
            new IllegalStateException("Null datapoint: "
                    + dataPointClass.getName());
            ErrorReporter.noOp();
            return;
        }

        // The list is kept newest first: the new point goes before the first point whose timestamp
        // is not greater than its own, so ties put the newer insert ahead of older equal points.
        ListIterator<TDataPoint> iterator = points.listIterator();
        int i = 0;
        while (iterator.hasNext()) {
            long itPointTimestamp = iterator.next().getTimestamp();
            if (itPointTimestamp > point.getTimestamp()) {
                ++i;
            } else {
                break;
            }
        }
        points.add(i, point);
        // The cutoff is relative to the newest point, not to the current time; with a newest point
        // at 10000 and 5 seconds, points older than 5000 are removed from the tail.
        long windowMinimumTimestamp = points.getFirst().getTimestamp() - windowMillis;

        try {
            // The new point stays within the window while the first point is the newest, so the
            // loop stops before emptying the list.
            while (points.getLast().getTimestamp() < windowMinimumTimestamp) {
                points.removeLast();
            }
        } catch (NoSuchElementException exception) {
            ErrorReporter.noOp();
            GallevoLogger.log("SlidingTimeWindow",
                    "add",
                    "Illegal state: "
                            + exception.getMessage());
        }
    }

    //To get list of points in the time window
    public synchronized LinkedList<TDataPoint> getPoints() {
        return points;
    }

    /**
     * Collects all points in a time range. If start and end of interval are the same, then
     * collect the points that have the same timestamp as well.
     *
     * @param startTimestampMillis start of time interval
     * @param endTimestampMillis end of time interval
     * @return list of datapoints in the time range (increasing order)
     */
    public synchronized List<TDataPoint> getInRange(
            long startTimestampMillis, long endTimestampMillis) {
        return collectInRange(startTimestampMillis, endTimestampMillis);
    }

    /**
     * Collects all points in a time range. If start and end of interval are the same, then
     * collect the points that have the same timestamp as well. The relative order of data points
     * is maintained.
     *
     * @param startTimestampMillis start of time interval
     * @param endTimestampMillis end of time interval
     * @return list of datapoints in the time range (increasing order)
     */
    public synchronized List<TDataPoint> collectInRange(
            long startTimestampMillis, long endTimestampMillis) {
        List<TDataPoint> collectedDatapoints = new ArrayList<>();

        // Points run newest to oldest, so the scan stops at the first one older than the start,
        // and inserting at index 0 reverses the result into increasing order.
        for (TDataPoint point : points) {
            if (point.getTimestamp() < startTimestampMillis) {
                break;
            }
            // Both ends are inclusive, so start equal to end collects the points with exactly that
            // timestamp.
            if (point.getTimestamp() <= endTimestampMillis) {
                collectedDatapoints.add(0, point);
            }
        }
        return collectedDatapoints;
    }

    /**
     * Clears all of the points in the window
     */
    public synchronized void clear() {
        points.clear();
    }
}
