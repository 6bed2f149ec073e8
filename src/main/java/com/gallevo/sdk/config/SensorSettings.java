/*
 * Returns fixed sensor settings: minimum speed 2.2352 m/s, a 60-second interval, a 300-second
 * timeout, and an accelerometer frequency held in a static field set to 5.
 */
package com.gallevo.sdk.config;

public final class SensorSettings {

    public static double getMinSpeedMetersPerSecond() {
        return 2.2352F;
    }

    public static int getIntervalSeconds() {
        return 60;
    }

    public static int getTimeoutSeconds() {
        return 300;
    }

    public static int getAccelerometerFrequency() {
        return accelerometerFrequency;
    }

    private static int accelerometerFrequency = 5;
}
