package com.gallevo.sdk.config;

/**
 * Holds the trip processor the detection states ask whether the trip is valid, whether it has
 * too little displacement and whether the user walks. TripManager sets it when it is built.
 */
public final class TripDetectorHolder {
    /**
     * This is static and set by every TripManager constructor, so the most recently built
     * manager's processor wins.
     */
    public static ActiveTrip detector;
}
