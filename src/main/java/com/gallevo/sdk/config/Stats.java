/*
 * Arithmetic mean of a list of Doubles, or null for a null or empty list instead of dividing by
 * zero.
 */
package com.gallevo.sdk.config;

import java.util.List;

public final class Stats {
    public static Double average(List<Double> values) {
        if(values == null || values.size() == 0) {
            return null;
        }

        double total = 0;
        for (Double value : values) {
            total += value;
        }
        return total / values.size();
    }
}
