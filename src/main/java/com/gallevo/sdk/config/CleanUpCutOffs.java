package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CleanUpCutOffs {
    @VisibleForTesting
    static final long TRIP_GAP_MS = TimeUnit.MINUTES.toMillis(10L);
    Context appContext;
    DataStore database;

    /**
     * Returns the latest timestamp that may be removed without touching an in-progress partial
     * trip or anything after the newest analyzed trip, or -1 when neither bounds it.
     */
    final long getCutOffTimestamp(List<Trip> trips) {
        long partialCutOff;
        List<PartialTrip> partialTrips = this.database.query(
                PartialTrip.class, 0, Clock.getTimestamp(), -1);
        // No partial trip means the partial bound is unlimited.
        if (partialTrips.isEmpty()) {
            partialCutOff = Long.MAX_VALUE;
        } else {
            if (partialTrips.size() > 1) {
                GallevoLogger.debug("LocalDatabaseCleanupTask", "getAnalyzedTripCutOffTimestamp",
                        partialTrips.size() + " partial trips found. Expected only one");
            }
            // Uses the last partial trip returned; with several, the others are only logged.
            partialCutOff =
                    partialTrips.get(partialTrips.size() - 1).timestamp - 1L;
        }

        int tripIndex;
        long cutOff = Long.MAX_VALUE;
        for (tripIndex = trips.size() - 1; tripIndex >= 0; tripIndex--) {
            if (trips.get(tripIndex).state == Trip.TripState.ANALYZED) {
                // Latest analyzed trip: cut off at the start of the trip after it, if any
                if (tripIndex != trips.size() - 1) {
                    cutOff = trips.get(tripIndex + 1).timestamp;
                }
                break;
            }
        }

        // An unbounded trip side becomes the max value minus 1, so the result is that only when
        // the partial side is also unbounded; e.g. with no trips and a partial trip at 5000 the
        // cut off is 4999, with neither it is -1.
        cutOff = Math.min(cutOff - 1, partialCutOff);
        if (cutOff == Long.MAX_VALUE - 1) {
            return -1;
        }
        return cutOff;
    }

    CleanUpCutOffs(Context context, DataStore dataStore) {
        this.appContext = context;
        this.database = dataStore;
    }

    /**
     * Gets the cut off timestamp representing the latest timestamp of the
     * data points that was generated for a trip, which has exceeded the
     * allowed drive time for storage of that particular data type.
     *
     * @return timestamp of the latest data point corresponding to a particular data type that can
     * be deleted.
     */
    static long getDriveTimeCutOff(
            ArrayList<Trip> trips, DatastoreConfig config,
            Class<? extends DataPoint> cls, long minimumCutOff) {
        int driveTimeRetentionInHours = config.maxDefaultTripDataRetentionHours;
        List<DataTypeCleanupConfig> dataTypeCleanupConfigs = config.customDataTypesCleanupConfigAndroid;
        if (dataTypeCleanupConfigs != null) {
            for (DataTypeCleanupConfig dataTypeCleanupConfig : dataTypeCleanupConfigs) {
                if (dataTypeCleanupConfig.maxTripDataRetentionHours != null &&
                        dataTypeCleanupConfig.dataType != null &&
                        dataTypeCleanupConfig.dataType.equals(DataTypeRegistry.getTypeForClass(cls))) {
                    // The first matching per-type entry overrides the default; later entries for
                    // the same type are ignored.
                    driveTimeRetentionInHours = dataTypeCleanupConfig.maxTripDataRetentionHours;
                    break;
                }
            }
        }
        long driveTimeRetentionInSec = TimeUnit.HOURS.toSeconds(driveTimeRetentionInHours);

        // Drive time is summed in seconds from the newest trip backwards, as an int.
        int driveTimeThusFar = 0;
        long cutoffTimestamp = 0;
        for (int i = trips.size() - 1; i >= 0; --i) {
            Trip trip = trips.get(i);
            driveTimeThusFar += trip.driveTime;
            if (driveTimeThusFar <= driveTimeRetentionInSec) {
                continue;
            }
            // The cut off is just before the end of the first trip that pushes the total past the
            // budget, so that trip and all older ones go; e.g. a 1 hour budget with newest trips
            // of 40 and 30 minutes cuts at the 30 minute trip's end minus 1.
            cutoffTimestamp = trips.get(i).timestampEnd - 1L;
            break;
        }

        if (minimumCutOff != -1L) {
            return Math.min(cutoffTimestamp, minimumCutOff);
        }
        // Zero means the budget was never exceeded and nothing is cut.
        return cutoffTimestamp;
    }

    /**
     * The default is in days; a matching per-type entry replaces it.
     */
    static long getRetentionMillis(DatastoreConfig datastoreConfig, Class<? extends DataPoint> dataClass) {
        short retentionDays = datastoreConfig.maxDefaultNonTripRetentionDays;
        List<DataTypeCleanupConfig> customConfigs = datastoreConfig.customDataTypesCleanupConfigAndroid;
        if (customConfigs != null) {
            for (DataTypeCleanupConfig customConfig : customConfigs) {
                if (customConfig.maxNonTripRetentionDays != null &&
                        customConfig.dataType != null &&
                        customConfig.dataType.equals(DataTypeRegistry.getTypeForClass(dataClass))) {
                    retentionDays = customConfig.maxNonTripRetentionDays;
                    break;
                }
            }
        }
        return TimeUnit.DAYS.toMillis(retentionDays);
    }

    /**
     * Calculates a list of time ranges that have yet to be purged based on the provided list of all
     * trips and retention cutoffs.
     *
     * @param validTrips List of all valid trips.
     * @param minimumCutOff Timestamp, measured in milliseconds in Unix epoch, up to which data can
     *     be discarded, or -1.
     * @param now Current time measured in milliseconds in Unix epoch.
     * @param retentionDuration Number of milliseconds before now for which data points are
     *     retained.
     */
    @VisibleForTesting
    static List<TimeRange> getUnpurgedRanges(
            ArrayList<Trip> validTrips, long minimumCutOff, long now,
            long retentionDuration) {
        ArrayList<TimeRange> result = new ArrayList<>(0);
        // Data before now minus retention may be purged if it lies outside trips.
        long thisTimestamp = now - retentionDuration;
        long lastTimestamp = 0L;
        for (Trip trip : validTrips) {
            if (trip.timestamp >= thisTimestamp) {
                // this and later trips are within the retention period
                break;
            }
            // Keeps ten minutes of data on each side of every trip, so the ranges are the gaps
            // between padded trips.
            long tripStartBuffered = trip.timestamp - TRIP_GAP_MS;
            if (lastTimestamp < tripStartBuffered) {
                result.add(new TimeRange(lastTimestamp, tripStartBuffered));
            }
            // An end before the start is treated as a trip of zero length.
            long lastEndTime = trip.timestampEnd < trip.timestamp ? trip.timestamp : trip.timestampEnd;
            lastTimestamp = lastEndTime + TRIP_GAP_MS;
        }

        if (minimumCutOff != -1L) {
            thisTimestamp = Math.min(thisTimestamp, minimumCutOff);
        }

        // The last range runs from after the final older trip to the retention or analyzed-trip
        // bound, whichever is earlier, and is skipped when empty.
        if (thisTimestamp > lastTimestamp) {
            result.add(new TimeRange(lastTimestamp, thisTimestamp));
        }
        return result;
    }
}
