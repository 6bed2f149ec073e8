package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes data points from the local database once they are past their retention cut offs and
 * cleans up the driver's log files.
 */
public final class CleanUpTask {

    @VisibleForTesting
    public static boolean skipCleanUp;
    private CleanUpCutOffs cutOffHelper;
    private LogFileCleaner driverCleaner;

    /**
     * Returns 0 when everything ran, 2 when the thread was interrupted part way, otherwise the log
     * clean up result merged with 0.
     */
    public final int runCleanUp() {
        GallevoLogger.debug("CleanUpTask", "runJob", "cleanUpTask running");

        if (CleanUpTask.skipCleanUp) {
            return 0;
        }

        List<Trip> lastUploadedTrips;
        List<Trip> trips;

        CleanUpCutOffs cutOffHelper = this.cutOffHelper;
        DatastoreConfig config = GallevoSharedPreferences.getInstance(cutOffHelper.appContext)
                .getSdkConfig().datastoreConfig;
        if (config == null) {
            config = new DatastoreConfig.DatastoreConfigBuilder().buildConfig();
        }
        long now = Clock.getTimestamp();
        // Get all the trips from the data base
        trips = cutOffHelper.database.query(Trip.class, 0, now, -1);
        // Create a new trips array that has only valid trips
        ArrayList<Trip> validTrips = new ArrayList<>(trips.size());
        for (int i = 0; i < trips.size(); ++i) {
            Trip trip = trips.get(i);
            if (trip.isValid) {
                validTrips.add(trip);
            }
        }

        // -1 means no analyzed-trip or partial-trip bound applies; every later use checks for -1
        // before taking a minimum.
        long analyzedTripCutOffTimestamp =
                cutOffHelper.getCutOffTimestamp(validTrips);
        long driveTimeCutOffTimestamp =
                CleanUpCutOffs.getDriveTimeCutOff(
                        validTrips, config, Trip.class, analyzedTripCutOffTimestamp);

        ClientSnapshot clientSnapshot = cutOffHelper.database.getClientSnapshot();

        // Data classes to clean up.
        List<Class<? extends DataPoint>> setOfClasses = DataTypeRegistry.getDataClasses();

        // Trip summary data is kept up to the end of the last trip before its upload watermark.
        long tripSummaryDeleteBeforeTimestamp = clientSnapshot.getUploadWatermark(
                DataTypeRegistry.getTypeForClass(TripSummary.class));
        // A zero watermark means no trip summary upload has been recorded, so the raw value 0 is
        // kept and deletes nothing extra.
        if (tripSummaryDeleteBeforeTimestamp != 0L) {
            lastUploadedTrips = cutOffHelper.database.query(Trip.class, 0,
                    tripSummaryDeleteBeforeTimestamp, 1, DataStore.Order.DESCENDING);
            if (!lastUploadedTrips.isEmpty()) {
                // Widens the bound from the watermark to the end of the newest trip that starts at
                // or before it, so that trip's summary data goes as a whole.
                tripSummaryDeleteBeforeTimestamp = lastUploadedTrips.get(0).timestampEnd;
            }
        }

        // Trips, trip insights and speed limit data points share one cut off.
        long tripCutOffTimestamp = Math.min(driveTimeCutOffTimestamp,
                now - CleanUpCutOffs.getRetentionMillis(config, Trip.class));
        GallevoLogger.debug("LocalDatabaseCleanupTask", "localDatabaseCleanup",
                "database cleanup " + String.valueOf(Trip.class) + ": " + tripCutOffTimestamp);
        // Deleted here, before the per-class loop, because these three classes skip that loop; the
        // loop's unpurged-range pass never runs for them.
        cutOffHelper.database.deleteRange(Trip.class, 0, tripCutOffTimestamp, 2000);
        cutOffHelper.database.deleteRange(TripInsight.class, 0, tripCutOffTimestamp, 2000);
        cutOffHelper.database.deleteRange(SpeedLimitDataPoint.class, 0, tripCutOffTimestamp, 2000);

        for (Class<? extends DataPoint> cls : setOfClasses) {
            // Check whether the current thread has been interrupted by another thread before
            // we start another database query. If yes, exit.
            if (Thread.currentThread().isInterrupted()) {
                // Stops before the next query; classes not yet reached keep their rows until the
                // next run.
                return 2;
            }

            long deleteBeforeTimestamp =
                    CleanUpCutOffs.getDriveTimeCutOff(validTrips, config, cls,
                            analyzedTripCutOffTimestamp);

            if ((Trip.class == cls) || (TripInsight.class == cls)
                    || (SpeedLimitDataPoint.class == cls)) {
                // Already cleaned up above.
                continue;
            } else if (ClientSnapshot.class == cls) {
                // Keeps only the current client snapshot row, whose timestamp and everything newer
                // survive.
                deleteBeforeTimestamp = clientSnapshot.timestamp - 1L;
            } else if (Driver.class == cls) {
                // Make sure all data points are successfully uploaded to cloud.
                DataType dataType = DataTypeRegistry.getTypeForClass(cls);
                // A driver row is only removed once uploaded and never the newest saved one, so
                // the current driver record always survives.
                long deleteBefore =
                        Math.min(clientSnapshot.getUploadWatermark(dataType),
                                clientSnapshot.getMaxSavedTimestamp(dataType) - 1L);
                deleteBeforeTimestamp = deleteBefore;
            } else if (TripSummary.isPartOfTripSummary(cls)) {
                // Takes the larger bound, so uploaded trip summary data goes even if the drive
                // time budget alone would keep it.
                deleteBeforeTimestamp =
                        Math.max(tripSummaryDeleteBeforeTimestamp, deleteBeforeTimestamp);
            } else if (DataTypeRegistry.getTypeForClass(cls) != null) {
                // Clean up any data point that is uploaded.
                deleteBeforeTimestamp =
                        Math.max(deleteBeforeTimestamp,
                                clientSnapshot.getUploadWatermark(DataTypeRegistry
                                        .getTypeForClass(cls)));
            }
            // Applied after every class-specific rule so nothing at or after the analyzed-trip
            // bound is ever removed, whatever the watermarks say.
            if (analyzedTripCutOffTimestamp != -1L) {
                deleteBeforeTimestamp = Math.min(deleteBeforeTimestamp, analyzedTripCutOffTimestamp);
            }

            GallevoLogger.debug("LocalDatabaseCleanupTask", "localDatabaseCleanup",
                    "database cleanup " + cls + ":  " + deleteBeforeTimestamp + ": ");
            cutOffHelper.database.deleteRange(cls, 0, deleteBeforeTimestamp, 2000);

            // Client snapshots skip the gaps between trips; the single-row rule above is their
            // only clean up.
            if (ClientSnapshot.class == cls) {
                continue;
            }

            for (TimeRange timeRange : CleanUpCutOffs.getUnpurgedRanges(
                    validTrips, analyzedTripCutOffTimestamp, now,
                    CleanUpCutOffs.getRetentionMillis(config, cls))) {
                // Check whether the current thread has been interrupted by another thread
                // before we start another database query. If yes, exit.
                if (Thread.currentThread().isInterrupted()) {
                    return 2;
                }

                // Clears stretches outside trips and their ten minute margins that are older than
                // this class's retention.
                cutOffHelper.database.deleteRange(cls, timeRange.start, timeRange.end, 2000);
            }
        }

        // Check whether the current thread has been interrupted by another thread before we start
        // another SQLite query. If yes, exit.
        if (Thread.currentThread().isInterrupted()) {
            return 2;
        }

        int result = driverCleaner.cleanUpLogFiles(driverCleaner.driverId);

        // The user log directory is cleaned only when it exists; an interrupt during the first log
        // pass returns 2 instead.
        int logCleanUpResult = Thread.currentThread().isInterrupted()
                ? 2
                : ModeMerger.combine(result,
                        LogFileManager.getUserDir(driverCleaner.appContext, null).exists()
                                ? driverCleaner.cleanUpLogFiles(null) : 0);

        // The database clean up above finished with 0.
        return ModeMerger.combine(0, logCleanUpResult);
    }

    /**
     * Creates CleanUpTask with a particular Database implementation.
     *
     * @param appContext Context
     * @param db         Database implementation passed at runtime
     */
    public CleanUpTask(Context appContext, DataStore db) {
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(appContext);
        this.cutOffHelper = new CleanUpCutOffs(appContext, db);
        this.driverCleaner = new LogFileCleaner(appContext, prefs.getDriverId());
    }
}
