package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import com.gallevo.sdk.data.GPS;

/***
 * @brief
 * Logic for detecting if drive is valid or not.
 * 1. Keeps track of timestamp on start
 * 2. Calculates max displacement from the first accepted gps point
 * 3. Keeps track of number of gps points with speed >= 7.5
 * 4. Once 8 minutes have elapsed
 *     a. returns false, if displacement < 50m
 *     b. returns true, if at least 5 gps points had speed >= 7.5
 *     c. returns false, if displacement <= 200m
 *     d. otherwise returns whether elapsed seconds <= 35.6 * displacement - 7000
 *
 * ***/
public final class TripValidDetector {
    private static final String TAG = "TripValidDetector";
    private int validGpsCount;
    private GPS firstGps;
    private double maxDisplacement;
    private long elapsedTime;

    public long startTimestamp = -1;
    public boolean finished;
    public Boolean valid = null;

    public TripValidDetector() {
        reset();
    }

    public final boolean isValid() {
        // Checks run in this order; five fast points outrank a displacement of 50 to 200 m.
        if (maxDisplacement < 50) {
            GallevoLogger.log(TAG, "checkValid", "Trip invalid: maxDisplacement: %f [%d - %d]", maxDisplacement, startTimestamp, startTimestamp + elapsedTime);
            return false;
        }

        if (validGpsCount >= 5) {
            GallevoLogger.log(TAG, "checkValid", "Trip valid: validGPSCount: %d [%d - %d]", validGpsCount, startTimestamp, startTimestamp + elapsedTime);
            return true;
        }

        if (maxDisplacement <= 200) {
            GallevoLogger.log(TAG, "checkValid", "Trip invalid: maxDisplacement: %f [%d - %d]", maxDisplacement, startTimestamp, startTimestamp + elapsedTime);
            return false;
        }

        // Example: 300 m gives 35.6*300-7000 = 3680 s expected, so 480 s elapsed is valid; below
        // about 196.6 m the expected time would be negative.
        double expectedTime = 35.6 * maxDisplacement - 7000;
        // Integer division truncates to whole seconds before the widening to double.
        double elapsedSeconds = elapsedTime / 1000;

        GallevoLogger.log(TAG, "checkValid", "Trip validity: expectedTime: %f elapsedTime: %f maxDisplacement: %f [%d - %d]", expectedTime, elapsedSeconds, maxDisplacement, startTimestamp, startTimestamp + elapsedTime);
        return elapsedSeconds <= expectedTime;
    }

    @Nullable
    public final Boolean update(GPS gps) {
        if (startTimestamp == -1) return valid;
        // Fixes worse than 65 m accuracy are dropped entirely, and after the verdict the result is
        // frozen.
        if (gps.horizontalAccuracy > 65.0 || finished) {
            return valid;
        }

        elapsedTime = gps.timestamp - startTimestamp;
        if (gps.estimatedSpeed >= 7.5) {
            validGpsCount++;
        }

        if (firstGps == null) {
            firstGps = gps;
            maxDisplacement = 0.0f;
        } else {
            // Displacement is measured from the first accepted fix, since firstGps is never
            // advanced.
            maxDisplacement = Math.max(maxDisplacement, GeoMath.haversineMeters(firstGps.latitude,
                    firstGps.longitude, gps.latitude, gps.longitude));
        }

        // 480000 ms is the 8-minute window; until then update returns null.
        if (elapsedTime >= 480000) {
            // see if displacement is valid
            valid = isValid();
            finished = true;
        }

        return valid;
    }

    public final void reset() {
        validGpsCount = 0;
        firstGps = null;
        maxDisplacement = 0;
        elapsedTime = 0;

        startTimestamp = -1;
        finished = false;
        valid = null;
    }
}
