package com.gallevo.sdk;

import androidx.annotation.Nullable;

/**
 * The information about the drive in progress, returned by
 * {@link Gallevo#getActiveDriveInfo(Context)}.
 */
public class ActiveDriveInfo {
    /**
     * The ID of the drive in progress.
     */
    public String driveId;

    /**
     * The start time of the drive.
     */
    public long startTimeMillis;

    /**
     * The distance travelled so far, in meters.
     */
    public double distanceMeters;

    /**
     * The current speed, in meters per second, or -1 when no recent location is available.
     */
    public double currentSpeed;

    /**
     * The last known location, or null when none has been recorded yet.
     */
    @Nullable public LocationPoint currentLocation;

    /**
     * The tracking ID set by the user for the drive.
     */
    @Nullable public String trackingId;

    /**
     * The session ID set by the user for the drive.
     */
    @Nullable public String sessionId;

    /**
     * Insurance Period going on during the drive.
     */
    @Nullable public GallevoInsurancePeriod insurancePeriod;
}
