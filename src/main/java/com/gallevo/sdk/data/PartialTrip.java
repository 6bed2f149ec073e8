package com.gallevo.sdk.data;

/**
 * Stored copy of a trip that has not ended yet, used to resume or end it after the SDK restarts.
 */
public class PartialTrip extends Trip {
    private static final String LOG_TAG = "PartialTrip";

    public PartialTrip() {
    }

    /**
     * A copy of the running trip, as TripManager keeps it from the drive's start.
     */
    public PartialTrip(Trip trip) {
        // All state comes through Trip's constructor; PartialTrip adds no fields, only its own
        // type.
        super(trip);
    }
}
