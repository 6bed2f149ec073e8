package com.gallevo.sdk.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of the trip at which the posted speed limit is asked for: the middle of the GPS fixes
 * between two speed limit trail points.
 */
public final class SpeedLimitQueryPoint {
    /**
     * Timestamp of the trail point where this stretch begins
     */
    public long speedLimitBeginTimestamp;

    /**
     * Smoothed position of the middle fix
     */
    public double latitude;
    public double longitude;

    /**
     * Estimated speed of the middle fix (m/s)
     */
    public double rawSpeed;

    /**
     * Bearing from the begin to the end trail point, in whole degrees
     */
    public int course;

    /**
     * Returns null on JSONException, which org.json throws for NaN or infinite values.
     */
    public JSONObject toJson() {
        // If any put fails, the whole point is dropped, and callers get null rather than a partial
        // object.
        try {
            JSONObject point = new JSONObject();
            point.put("speedLimitBeginTimestamp", speedLimitBeginTimestamp);
            // Only a NaN or infinite latitude, longitude or rawSpeed can make put throw here; the
            // long and int fields cannot.
            point.put("latitude", latitude);
            point.put("longitude", longitude);
            point.put("rawSpeed", rawSpeed);
            point.put("course", course);
            return point;
        } catch (JSONException e) {
            return null;
        }
    }
}
