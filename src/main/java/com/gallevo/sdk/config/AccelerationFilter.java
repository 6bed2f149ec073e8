package com.gallevo.sdk.config;

/**
 * The window of raw accelerometer readings that MotionManager estimates gravity from: the last
 * WINDOW_SIZE readings of each axis, averaged with symmetric weights.
 *
 * Weights' rule: a Hann window over the 29 readings, the reading at position i (0 to 28) weighing
 * (1 - cos(2 * pi * (i + 1) / 30)) / 30. The weights rise from the oldest reading to the middle one
 * and fall again to the newest, and the 29 of them sum to 1. Being symmetric, only the first half
 * and the middle (positions 0 to 14) are kept; position i also weighs its mirror 28 - i.
 */
public final class AccelerationFilter {
    private static final int WINDOW_SIZE = 29;

    /**
     * 29 / 2 + 1 = 15 weights, covering positions 0 to 14.
     */
    static final float[] weights = new float[WINDOW_SIZE / 2 + 1];

    static {
        for (int i = 0; i < weights.length; i++) {
            // For i = 0 the weight is (1 - cos(2 * pi / 30)) / 30, about 0.00073. For the middle,
            // i = 14, it is (1 - cos(pi)) / 30 = 2 / 30, about 0.0667.
            weights[i] = (float) ((1 - Math.cos(2 * Math.PI * (i + 1) / (WINDOW_SIZE + 1)))
                    / (WINDOW_SIZE + 1));
        }
    }

    /**
     * The time of the last gravity estimate, -1 while the window is filling.
     */
    long lastTimestamp = -1;

    SlidingPointsWindow<Float> xSamples;
    SlidingPointsWindow<Float> ySamples;
    SlidingPointsWindow<Float> zSamples;

    public AccelerationFilter() {
        // The windows are created here, so they are never null once the object is built.
        reset();
    }

    /**
     * Empties the window; the next estimate waits for WINDOW_SIZE new readings.
     */
    void reset() {
        lastTimestamp = -1;
        xSamples = new SlidingPointsWindow<>(WINDOW_SIZE, Float.class);
        ySamples = new SlidingPointsWindow<>(WINDOW_SIZE, Float.class);
        zSamples = new SlidingPointsWindow<>(WINDOW_SIZE, Float.class);
    }
}
