package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * Sliding window holding at most a fixed number of datapoints of the same type, dropping the
 * oldest ones first
 *
 * @param <T> the datapoint type
 */
public final class SlidingPointsWindow<T> {
    private final Class<T> dataClass;
    private int capacity;
    private LinkedList<T> points;  // in insertion order

    /**
     * Constructor of the sliding window
     *
     * @param capacity the number of points this window can hold
     * @param dataClass the data point class type
     */
    public SlidingPointsWindow(int capacity, @NonNull Class<T> dataClass) {
        this.capacity = capacity;
        this.dataClass = dataClass;
        points = new LinkedList<>();
    }

    /**
     * Adds a new point to the window, dropping the oldest points beyond the capacity
     *
     * @param point the datapoint to be added
     */
    public synchronized void add(T point) {
        // Null points are dropped without being stored; the exception is built only for its
        // message and is never thrown.
        if (point == null) {
            new IllegalStateException("Null datapoint: " + dataClass.getName());
            ErrorReporter.noOp();
            return;
        }
        // Adding before trimming means a capacity of 0 or less leaves the window empty after every
        // add.
        points.add(point);
        try {
            while (points.size() > capacity) {
                points.poll();
            }
        } catch (NoSuchElementException exception) {
            ErrorReporter.noOp();
            GallevoLogger.log(
                    "SlidingPointsWindow",
                    "add",
                    "Illegal state: " + exception.getMessage());
        }
    }

    /**
     * Returns the live list, not a copy; callers iterating it outside this lock can race with add.
     */
    public synchronized LinkedList<T> getPoints() {
        return points;
    }
}
