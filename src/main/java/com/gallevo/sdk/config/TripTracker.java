/*
 * Builds a Trip record when a drive starts, tracks distance and speed as GPS points arrive, and
 * finalizes the record at the end. The constructor fills trip metadata from sensor settings,
 * device build, network country and the installed Play services version, then makes the first
 * ActiveDriveInfo snapshot. addGpsPoint adds up the distance between smoothed positions and
 * refreshes the snapshot as the drive progresses. endTrip settles end time and validity, derives
 * distance and speeds from the data store, clears the snapshot and broadcasts two GPS-usage
 * records.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;

public final class TripTracker {

    @NonNull
    public final Trip trip;
    /**
     * Distance is summed in meters from haversine steps, and -1 marks that no speed has been seen
     * yet.
     */
    public double distance = 0.;
    public double maxSpeed = -1.;
    @VisibleForTesting
    public boolean manualStart = false;
    @VisibleForTesting
    public GPS lastGps = null;
    @VisibleForTesting
    public GPS lastValidGps = null;

    /**
     * Set to null by endTrip, while addGpsPoint reads its fields, so GPS points are expected only
     * before the trip ends.
     */
    private ActiveDriveInfo activeDrive;
    private final Context appContext;

    public static TripTracker create(
            long timestamp,
            String trackingId,
            String sessionId,
            DrivePeriod drivePeriod,
            @NonNull final TripStartReason tripStartReason,
            Context appContext) {
        return new TripTracker(timestamp, trackingId, sessionId, drivePeriod, tripStartReason,
                appContext);
    }

    private TripTracker(
            long timestamp,
            String trackingId,
            String sessionId,
            DrivePeriod drivePeriod,
            @NonNull final TripStartReason tripStartReason,
            Context appContext
    ) {
        this.trip = new Trip();
        this.manualStart = tripStartReason == TripStartReason.Manual;
        // Logs a mismatch without stopping construction. Example: a manual start with an empty
        // tracking id gives true == true, and an automatic start with id "abc" gives false ==
        // false, so both log.
        if (this.manualStart == (trackingId == null || trackingId.isEmpty())) {
            ErrorReporter.log(tripStartReason.name()
                    + " trip with invalid tracking id: " + trackingId);
        }
        // Null ids are stored as empty strings; the snapshot turns empty strings back into null
        // through emptyToNull.
        this.trip.trackingId = trackingId == null ? "" : trackingId;
        this.trip.sessionId = sessionId == null ? "" : sessionId;
        this.trip.insurancePeriod = drivePeriod;
        this.trip.timestamp = timestamp;

        this.trip.accelerometerFrequency = SensorSettings.getAccelerometerFrequency();
        this.trip.buildNumber = "android-5.8.0";
        this.trip.deviceMode = "Device";
        this.trip.deviceVersion = CompatUtils.versionDescription;
        this.trip.deviceType = Build.MANUFACTURER + "-" + Build.MODEL;
        this.trip.minDriveSpeedMPS = SensorSettings.getMinSpeedMetersPerSecond();
        this.trip.maxIdleTimeSeconds = SensorSettings.getTimeoutSeconds();

        this.trip.tripTypeV2 = TripType.Drive;
        this.trip.tripEndReason = "";
        this.trip.tripStartReason = tripStartReason;

        this.appContext = appContext.getApplicationContext();
        this.trip.countryCode = TripUtil.getNetworkCountryCode(this.appContext);

        // Stores the Play services version code, or -1 when that package is not installed.
        try {
            final PackageInfo info = this.appContext.getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0);
            this.trip.playServicesVersion = info.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            this.trip.playServicesVersion = -1;
        }

        // Runs last because it reads the trip fields set above; at this point distance is 0 and
        // there is no location yet.
        createActiveDriveInfo();
    }

    public final void endTrip(
            final String tripEndReason,
            final boolean isValid,
            final DataStore dataStore,
            final long endTime) {

        // Manual trips are always valid and take the given end time. For other trips an end time
        // of -1 means unknown: the trip gets zero length and is marked invalid.
        if (this.manualStart) {
            this.trip.timestampEnd = endTime;
            this.trip.isValid = true;
        } else {
            if (endTime == -1L) {
                this.trip.timestampEnd = this.trip.timestamp;
                this.trip.isValid = false;
            } else {
                this.trip.timestampEnd = endTime;
                this.trip.isValid = isValid;
            }
        }

        // Drive time is in seconds, so a start of 1000 and an end of 61000 ms give 60.0.
        this.trip.driveTime = (this.trip.timestampEnd - this.trip.timestamp) / 1000.;
        if (this.trip.isValid) {
            this.trip.distance = TripUtil.computeTripDistance(dataStore, this.trip);
            // A zero drive time yields -1 rather than a division by zero. Example: 1200 m over 60
            // s gives an average of 20 m/s.
            if (0.0 == this.trip.driveTime) {
                this.trip.averageSpeed = -1;
            } else {
                this.trip.averageSpeed = this.trip.distance / this.trip.driveTime;
            }

            final ArrayList<GPS> gpsList = dataStore.getGpsBetween(this.trip.timestamp,
                    this.trip.timestampEnd);

            final double maxSpeed = new SpeedEstimator(gpsList).getPercentileSpeed();
            // The percentile speed is kept only when it is above the average. For example, 25
            // against an average of 20 is kept, while 18 becomes -1.
            this.trip.maxSpeed = maxSpeed > this.trip.averageSpeed ? maxSpeed : -1;
        } else {
            this.trip.distance = 0.;
            this.trip.averageSpeed = -1.;
            this.trip.maxSpeed = -1.;
        }
        this.trip.tripEndReason = (tripEndReason == null ? "" :tripEndReason);

        // Clearing the snapshot marks the drive as no longer active.
        activeDrive = null;

        final int pointsInTrip = dataStore.getGpsBetween(this.trip.timestamp,
                this.trip.timestampEnd).size();
        DetectionEventLogger.broadcast(appContext, DetectionEventLogger.GpsUsageState.inTrip,
                this.trip.timestampEnd - this.trip.timestamp, this.trip.tripStartReason.name(),
                pointsInTrip);

        final long currentTime = Clock.getTimestamp();
        // number of data points recorded between the trip end and now, logged for debugging
        final int pointsAfterTripEnd =
                dataStore.getGpsBetween(this.trip.timestampEnd, currentTime).size();
        DetectionEventLogger.broadcast(appContext, DetectionEventLogger.GpsUsageState.afterTripEnd,
                currentTime - this.trip.timestampEnd, this.trip.tripEndReason,
                pointsAfterTripEnd);
    }

    public final void addGpsPoint(final GPS gps) {
        // The running maximum takes every point, including those the plausibility filter below
        // rejects.
        maxSpeed = Math.max(maxSpeed, gps.estimatedSpeed);

        // ignore implausible speeds
        if (gps.estimatedSpeed <= 100. && gps.estimatedSpeed >= SensorSettings.getMinSpeedMetersPerSecond()) {
            // Only speeds from the minimum drive speed up to 100, both inclusive, count as valid.
            lastValidGps = gps;
        }

        // The first point only sets the starting position and adds no distance.
        if (lastGps != null) {
            this.distance += GeoMath.haversineMeters(
                    lastGps.smoothedLatitude, lastGps.smoothedLongitude,
                    gps.smoothedLatitude, gps.smoothedLongitude
            );
        }
        lastGps = gps;

        // Refreshes once more than 20 m has been added since the last snapshot, for example at 121
        // m after a snapshot at 100 m but not at 120 m. It also refreshes while the snapshot has
        // no location, so the first GPS point always triggers it.
        if ((this.distance - activeDrive.distanceMeters) > 20. || activeDrive.currentLocation == null) {
            createActiveDriveInfo();
        }
    }

    /**
     * Returns -1 when the last GPS point is more than 30000 ms older than the Clock. With no point
     * yet the age is measured from 0.
     */
    private double getRecentSpeed() {
        long gpsTs = 0;
        if (lastGps != null) {
            gpsTs = lastGps.timestamp;
        }

        if (Clock.getTimestamp() - gpsTs > 30000) {
            return -1.; // GPS point is more than 30 seconds old
        }

        return lastGps.estimatedSpeed;
    }

    /**
     * Replaces the snapshot with a new object each time, so a caller holding an earlier one keeps
     * its old values.
     */
    public final ActiveDriveInfo createActiveDriveInfo() {
        activeDrive = new ActiveDriveInfo();
        activeDrive.startTimeMillis = this.trip.timestamp;
        activeDrive.driveId = Long.valueOf(this.trip.timestamp).toString();
        activeDrive.distanceMeters = this.distance;
        activeDrive.sessionId = TripUtil.emptyToNull(this.trip.sessionId);
        activeDrive.trackingId = TripUtil.emptyToNull(this.trip.trackingId);
        activeDrive.insurancePeriod = TripUtil.toInsurancePeriod(this.trip.insurancePeriod);
        activeDrive.currentLocation = lastGps == null ?
                null
                :
                new LocationPoint(lastGps.smoothedLatitude, lastGps.smoothedLongitude);
        activeDrive.currentSpeed = getRecentSpeed();
        return activeDrive;
    }
}
