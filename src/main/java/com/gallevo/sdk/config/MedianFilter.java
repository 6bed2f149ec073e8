package com.gallevo.sdk.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of Median filter for nth order
 */
public final class MedianFilter {

    private int windowSize;

    public MedianFilter(int window) {
        windowSize = window;
    }

    /*
     * Edge Handling: The front would be padded as |a b c| where a and b are
     * copies of c (c is the first element) The rear would be padded as |i j k|
     * where i, j are copies of k (k is last element)
     */

    public List<Double> applyFilter(List<Double> series) {

        ArrayList<Double> ret = new ArrayList<Double>();
        // A window of 0 gives an empty list.
        if (windowSize == 0) {
            return ret;
        }
        // A series shorter than the window is returned as given, not a copy.
        if (series.size() < windowSize) {
            return series;
        }

        // Median of every full window
        final int maxPossibleIndex = series.size() - windowSize;
        // A series of n values gives n - window + 1 medians before padding.
        for (int index = 0; index <= maxPossibleIndex; index += 1) {
            final List<Double> window = series.subList(index, index + windowSize);
            Double mid = median(window);
            ret.add(mid);
        }

        // Edge Handling
        final Double front = ret.get(0);
        final Double rear = ret.get(ret.size() - 1);
        // Pads windowSize / 2 values at each end, so an odd window keeps the input length, e.g. 5
        // values with window 3 give 3 medians, then 5.
        for (int k = 0; k < windowSize / 2; k++) {
            ret.add(0, front);
            // Inserted before the last element, which is also the rear value, so the result is the
            // same.
            ret.add(ret.size() - 1, rear);
        }

        return ret;
    }

    public static Double median(List<Double> series) {
        // Null or empty input gives null.
        if(series == null || series.size() == 0){
            return null;
        }
        // Copy to sort
        final ArrayList<Double> sortedValues = new ArrayList<Double>(series);

        // sort a copy
        Collections.sort(sortedValues);

        // return middle value
        if (sortedValues.size() % 2 == 0) { // even number elements
            // For an even count the two middle values are averaged, e.g. 1, 2, 4, 9 gives 3.0.
            return (sortedValues.get(sortedValues.size() / 2) + sortedValues
                    .get(sortedValues.size() / 2 - 1)) / 2;
        } else { // odd number of elements
            return sortedValues.get(sortedValues.size() / 2);
        }
    }
}
