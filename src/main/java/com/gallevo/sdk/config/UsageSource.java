/*
 * Gives each usage source a fixed int code from 0 to 12, read through value or getValue(). The
 * codes now match declaration order, but the explicit value keeps them stable even if constants
 * are reordered.
 */
package com.gallevo.sdk.config;

/**
 * Usage sources
 */
public enum UsageSource implements ValuedEnum {
    NetworkUsage(0),

    GpsUsage(1),

    RecognizedActivityUsage(2),

    CPU(3),

    Geofence(4),

    InDetectionState(5),

    DistanceFromPreviousTrip(6),

    GeofenceRemoval(7),

    SignificantLocationIgnore(8),

    JobScheduler(9),

    TripStateMachineTransition(10),

    DriveResume(11),

    StorageUsage(12);

    public final int value;

    UsageSource(int value) {
        this.value = value;
    }

    @Override
    public final int getValue() {
        return value;
    }
}
