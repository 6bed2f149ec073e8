/*
 * Decides how a finished trip should be analyzed and posts a matching task on the background
 * handler; the replay tasks feed the stored GPS, high-frequency GPS and motion records through a
 * fresh ActiveTrip and, on speed-limit replays, an EventManager. The task type is chosen once in
 * analyzeTrip from the enabled detectors, the PGR flags, trip validity and network state, and any
 * speed-limit fetch happens synchronously there before posting. Every task except MarkAnalyzedTask
 * then marks the trip ANALYZED, stores a summary, updates the trip, reports latency and
 * broadcasts; FinishTask does this without a replay. The replay state lives in instance fields
 * that each replay resets, so one analyzer should run one replay at a time, and each task's onDone
 * notifies all threads waiting on the shared static lock.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;

import java.util.Collections;

/**
 * Analyze the trip post completion. To analyze the trip we replay all the data we collected
 * while driving.
 */
public final class PostTripAnalyzer {
    private static final String TAG = "PostTripAnalyzer";
    /**
     * Static, so it is a single monitor for every analyzer instance; WaitTask.onDone calls
     * notifyAll on it, letting a thread that waits here resume when a posted task reports it is
     * done.
     */
    public static final Object lock = new Object();
    /**
     * Set by analyzeTrip and read by replayTrip, isPgrEnabled and the tasks, so analyzeTrip must
     * run on an instance before any of those.
     */
    public Context context;
    /**
     * Created only on replays with speed limits; finishSpeedLimitProcessing dereferences it, so it
     * has to exist whenever withSpeedLimits is true.
     */
    private EventManager speedLimitProcessor;
    private ActiveTrip tripProcessor;
    /**
     * All three sources are reset to null at the start of each replay; gpsSource is filled only on
     * a speed-limit replay and the other two only when PGR is enabled.
     */
    private GpsIterator<GPS> gpsSource = null;
    private RecordIterator<Motion> motionSource = null;
    private GpsIterator<HighFreqGps> highFreqGpsSource = null;

    /**
     * Posts the task that analyzes the trip on the background handler; its onDone notifies
     * {@link #lock}. An invalid trip is only marked analyzed. A valid one is replayed for the
     * speeding detectors, with the posted speed limits when a detector needs them, or else for the
     * PGR distance, and finished without a replay when neither is enabled.
     *
     * @return false, with nothing posted, when the speed limits are needed but there is no network
     */
    public boolean analyzeTrip(Context context, DataStore dataStore, Trip trip,
                               boolean networkAvailable) {
        this.context = context;
        boolean speedingEnabled = false;
        boolean needsSpeedingData = false;
        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        // More than one OverSpeeding detector can be enabled; the flag is OR-accumulated, so any
        // single detector that needs posted limits makes the whole trip need them.
        for (EnabledEventDetector detector :
                EventConfigs.getEnabledEventDetectors(sdkConfig.eventDetection)) {
            if (detector.eventType == EventType.OverSpeeding) {
                speedingEnabled = true;
                needsSpeedingData |=
                        EventUtils.needsSpeedingData(context, detector.eventDetectorId);
            }
        }
        // The checks run in a fixed order: validity comes first, so an invalid trip is never
        // replayed even with speeding on. For example, PGR on with speeding off picks
        // PgrReplayTask, while speeding on with a detector that needs limits and no network
        // returns false with nothing posted.
        WaitTask task;
        if (!trip.isValid) {
            task = new MarkAnalyzedTask(this, trip, dataStore, context);
        } else if (!speedingEnabled && !isPgrEnabled()) {
            task = new FinishTask(this, dataStore, trip);
        } else if (!speedingEnabled) {
            task = new PgrReplayTask(this, dataStore, trip);
        } else if (!needsSpeedingData) {
            task = new SpeedingReplayTask(this, dataStore, trip);
        } else if (!networkAvailable) {
            return false;
        } else {
            // The fetch runs synchronously on the caller's thread, before anything is posted,
            // using the trip trails between the trip's start and end timestamps.
            byte[] speedLimitData = SpeedLimitFetcher.fetchSpeedLimits(dataStore, trip, context,
                    dataStore.getTripTrails(trip.timestamp, trip.timestampEnd));
            // A null result, from failed attempts or a JSON error, falls back to a replay without
            // limits; an empty array from a 204 response still takes SpeedLimitReplayTask.
            task = speedLimitData != null
                    ? new SpeedLimitReplayTask(this, speedLimitData, dataStore, trip)
                    : new NoSpeedLimitDataReplayTask(this, dataStore, trip);
        }
        // Posting is the last step, so true means a task was queued, not that analysis has
        // finished.
        BackgroundHandler.postDelayed(context, task);
        return true;
    }

    /**
     * Replay the trip using the available data, in some cases speed limit data can also be used
     * if it is available
     * @param dataStore {@link DataStore} from where the information is being extracted
     * @param trip Trip for which analysis is being performed
     * @param speedLimitData speedLimitData speed limit data which is available during analysis
     * @param withSpeedLimits determines if we consider the speed limit data
     */
    final void replayTrip(DataStore dataStore,
                          Trip trip,
                          byte[] speedLimitData,
                          boolean withSpeedLimits) {
        // With neither speed limits nor PGR there is nothing to replay, and -1 is the same value
        // used below when PGR is off.
        if (!withSpeedLimits && !isPgrEnabled()) {
            trip.pgrDistance = -1.0;
            return;
        }
        GallevoLogger.debug(TAG, "replayDataToTripProcessor", "Replaying data for " +
                "post trip analysis");
        // A new ActiveTrip is built on every replay, so nothing from an earlier replay's processor
        // carries over into this summary.
        tripProcessor = ActiveTrip.create(dataStore,
                GallevoImpl2.getOrCreateInstance(context).getExecutor(), context);

        // The GPS source is only created by initProcessors, so without speed limits it stays null;
        // the sources of an earlier replay are dropped first.
        gpsSource = null;
        motionSource = null;
        highFreqGpsSource = null;
        // initProcessors builds the EventManager on tripProcessor, so it must follow
        // ActiveTrip.create; it starts speeding detection with the given data even when that data
        // is null.
        if (withSpeedLimits) {
            initProcessors(dataStore, trip, speedLimitData);
        }
        // Enables the PGR calculator on the new tripProcessor before startTrip and before any
        // record is dispatched.
        initPgrSources(dataStore, trip);
        tripProcessor.startTrip(trip.timestamp, trip.tripStartReason, null, false, false, false);
        final TripDataDispatcher dispatcher = new TripDataDispatcher(null, tripProcessor,
                Collections.emptyList());
        // The lastGps lookup below reads each iterator's current element, so it has to follow this
        // call.
        dispatcher.processSensorData(gpsSource, motionSource, null, highFreqGpsSource);

        // The last fix for endTrip comes from the regular GPS source when a speed-limit replay
        // created it, otherwise from the high-frequency source, which exists only with PGR
        // enabled; assigning it to a GPS variable compiles because HighFreqGps is assignable to
        // GPS.
        GPS lastGps = null;
        if (gpsSource != null) {
            lastGps = gpsSource.current;
        } else {
            lastGps = highFreqGpsSource.current;
        }
        tripProcessor.endTrip(trip.timestampEnd, lastGps, TripUtil.parseTripEndReason(
                trip.tripEndReason));
        // The summary's fraction is scaled by the trip distance: a fraction of 0.25 on a distance
        // of 12000 gives 3000; -1 when PGR is disabled.
        double pgrDistance = isPgrEnabled() ?
                tripProcessor.getTripSummary().getPgrDistanceFraction() * (trip.distance) :
                -1;
        trip.pgrDistance = pgrDistance;
        // The calculator is disabled only after the fraction has been read from the summary.
        stopPgrDistanceCalculator();
        // Event detection is stopped at the trip end timestamp, after endTrip has run.
        if (withSpeedLimits) {
            finishSpeedLimitProcessing(trip);
        }
    }

    /**
     * Replays the trip to speed limit processor if its available with trip and finally will reply
     * "trip" to trip processor to generate trip summary.
     * @param speedLimitData speed limit data
     * @param dataStore data from where data is being picked
     * @param trip for which computation is happening
     */
    @VisibleForTesting
    final void replayWithSpeedLimits(byte[] speedLimitData, DataStore dataStore, Trip trip) {
        // Null skips the save; the replay below takes the speed-limit path either way.
        if (speedLimitData != null) {
            // Save speed limit data before replay
            SpeedLimitDataPoint data = new SpeedLimitDataPoint(trip.timestamp, speedLimitData);
            GallevoLogger.debug("CentralDataStore", "saveSpeedLimitData",
                    "Saving speedLimitData");
            dataStore.save(data);
        }
        replayTrip(dataStore, trip, speedLimitData, true);
    }

    /**
     * Starts speeding detection at the trip start on top of the current tripProcessor, then opens
     * the GPS iterator over the trip window that the replay and the lastGps lookup use.
     */
    private void initProcessors(DataStore dataStore, Trip trip, byte[] speedLimitData) {
        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context).getSdkConfig();
        this.speedLimitProcessor = new EventManager(context, dataStore, sdkConfig, tripProcessor);
        this.speedLimitProcessor.startSpeedingDetection(speedLimitData, trip.timestamp);

        gpsSource = new GpsIterator<>(dataStore,
                trip.timestamp, trip.timestampEnd, GPS.class);
    }

    private void finishSpeedLimitProcessing(Trip trip) {
        speedLimitProcessor.stopEventDetection(trip.timestampEnd);
    }

    /**
     * Does nothing when PGR is off, which leaves the high-frequency and motion sources null.
     */
    private void initPgrSources(DataStore dataStore, Trip trip) {
        if (isPgrEnabled()) {
            highFreqGpsSource = new GpsIterator<>(dataStore,
                    trip.timestamp, trip.timestampEnd, HighFreqGps.class);
            motionSource = new RecordIterator<>(dataStore, Motion.class,
                    trip.timestamp, trip.timestampEnd);
            tripProcessor.enablePgrDistanceCalculator();
        }
    }

    private void stopPgrDistanceCalculator() {
        if (isPgrEnabled()) {
            tripProcessor.disablePgrDistanceCalculator();
        }
    }

    /**
     * Reads the SDK config on every call instead of caching it; both computePgrDistance and
     * enableHighFreqGpsAndroid must compare equal to Boolean.TRUE, so a null flag counts as
     * disabled.
     */
    private boolean isPgrEnabled() {
        GallevoSharedPreferences preferences =
            GallevoSharedPreferences.getInstance(context);
        SdkConfig sdkConfig = preferences.getSdkConfig();
        MiscSdkConfig miscSdkConfig = sdkConfig.misc;
        return miscSdkConfig.computePgrDistance == Boolean.TRUE &&
                miscSdkConfig.enableHighFreqGpsAndroid == Boolean.TRUE;
    }

    /**
     * Notifies all threads waiting on {@link #lock} once the task is done.
     */
    class WaitTask implements NotifyingRunnable {
        @Override
        public void run() {
            // This method is intentionally kept empty. Look onDone method below.
        }

        @Override
        public final void onDone() {
            // notifyAll must be called while holding the monitor, as Object.notifyAll requires; it
            // wakes every thread waiting on lock, whichever analyzer posted the task.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Used for invalid trips: no replay, no latency report and no broadcast, only the ANALYZED
     * state and a stored summary.
     */
    private static final class MarkAnalyzedTask extends PostTripAnalyzer.WaitTask {
        final PostTripAnalyzer analyzer;
        final Trip trip;
        final DataStore dataStore;
        final Context context;
        public MarkAnalyzedTask(PostTripAnalyzer analyzer, Trip trip, DataStore dataStore, Context context) {
            // WaitTask is an inner class, so this static nested subclass has to name its enclosing
            // PostTripAnalyzer explicitly in the super call.
            analyzer.super();
            this.analyzer = analyzer;
            this.trip = trip;
            this.dataStore = dataStore;
            this.context = context;
        }

        @Override
        public final void run() {
            trip.state = Trip.TripState.ANALYZED;
            // Here the trip is updated before the summary is stored, the reverse of the order in
            // the other tasks.
            dataStore.updateTrip(trip);
            // update trip summary
            TripUtil.storeTripSummaryIfAbsent(context, trip, dataStore);
        }
    }

    /**
     * Used for valid trips with neither speeding nor PGR; with no replay, pgrDistance is left as
     * it already was.
     */
    private static final class FinishTask extends PostTripAnalyzer.WaitTask {
        final PostTripAnalyzer analyzer;
        final DataStore dataStore;
        final Trip trip;
        public FinishTask(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
            analyzer.super();
            this.analyzer = analyzer;
            this.dataStore = dataStore;
            this.trip = trip;
        }

        @Override
        public final void run() {
            {
                // Changing state to analyzed
                trip.state = Trip.TripState.ANALYZED;
            }
            {
                // The summary is stored before updateTrip persists the ANALYZED state.
                TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
            }
            {
                dataStore.updateTrip(trip);
            }
            String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
                .getDriverId();
            {
                // Latency is the current clock minus the trip end: a trip ending at 1000000 and
                // analyzed at 1090000 reports 90000.
                GallevoImpl2.getOrCreateInstance(analyzer.context)
                    .getEventJsonBuilder().sendTripValue("tripAnalysisLatency",
                            Clock.getTimestamp() - trip.timestampEnd);
            }
            {
                Context context = analyzer.context;
                // The broadcast carries the trip as the data extra and the driver id read just
                // above.
                Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
                intent.putExtra("data", trip);
                intent.putExtra("driver_id", driverId);
                Broadcaster.sendBroadcast(context, intent);
            }
        }
    }

    private static final class SpeedLimitReplayTask extends PostTripAnalyzer.WaitTask {
        final PostTripAnalyzer analyzer;
        final byte[] speedLimitData;
        final DataStore dataStore;
        final Trip trip;
        public SpeedLimitReplayTask(PostTripAnalyzer analyzer, byte[] speedLimitData, DataStore dataStore, Trip trip) {
            analyzer.super();
            this.analyzer = analyzer;
            this.speedLimitData = speedLimitData;
            this.dataStore = dataStore;
            this.trip = trip;
        }

        @Override
        public final void run() {
            {
                // fetchSpeedLimits returns an empty array for a 204 response; passing null then
                // skips saving an empty SpeedLimitDataPoint while the replay still runs with speed
                // limits.
                if (speedLimitData.length == 0) {
                    analyzer.replayWithSpeedLimits(null, dataStore, trip);
                } else {
                    analyzer.replayWithSpeedLimits(speedLimitData, dataStore, trip);
                }
            }
            {
                // Changing state to analyzed
                trip.state = Trip.TripState.ANALYZED;
            }
            {
                TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
            }
            {
                dataStore.updateTrip(trip);
            }
            String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
                .getDriverId();
            {
                GallevoImpl2.getOrCreateInstance(analyzer.context)
                    .getEventJsonBuilder().sendTripValue("tripAnalysisLatency",
                            Clock.getTimestamp() - trip.timestampEnd);
            }
            {
                Context context = analyzer.context;
                Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
                intent.putExtra("data", trip);
                intent.putExtra("driver_id", driverId);
                Broadcaster.sendBroadcast(context, intent);
            }
        }
    }

    /**
     * Reached when the fetch returned null; the replay still starts speeding detection, only with
     * null data.
     */
    private static final class NoSpeedLimitDataReplayTask extends PostTripAnalyzer.WaitTask {
        final PostTripAnalyzer analyzer;
        final DataStore dataStore;
        final Trip trip;
        public NoSpeedLimitDataReplayTask(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
            analyzer.super();
            this.analyzer = analyzer;
            this.dataStore = dataStore;
            this.trip = trip;
        }

        @Override
        public final void run() {
            {
                analyzer.replayWithSpeedLimits(null, dataStore, trip);
            }
            {
                // Changing state to analyzed
                trip.state = Trip.TripState.ANALYZED;
            }
            {
                TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
            }
            {
                dataStore.updateTrip(trip);
            }
            String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
                .getDriverId();
            {
                GallevoImpl2.getOrCreateInstance(analyzer.context)
                    .getEventJsonBuilder().sendTripValue("tripAnalysisLatency",
                            Clock.getTimestamp() - trip.timestampEnd);
            }
            {
                Context context = analyzer.context;
                Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
                intent.putExtra("data", trip);
                intent.putExtra("driver_id", driverId);
                Broadcaster.sendBroadcast(context, intent);
            }
        }
    }

    /**
     * Reached when no enabled speeding detector needs posted limits, so nothing is fetched or
     * saved and detection runs on null data.
     */
    private static final class SpeedingReplayTask extends PostTripAnalyzer.WaitTask {
        final PostTripAnalyzer analyzer;
        final DataStore dataStore;
        final Trip trip;
        public SpeedingReplayTask(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
            analyzer.super();
            this.analyzer = analyzer;
            this.dataStore = dataStore;
            this.trip = trip;
        }

        @Override
        public final void run() {
            {
                analyzer.replayWithSpeedLimits(null, dataStore, trip);
            }
            {
                // Changing state to analyzed
                trip.state = Trip.TripState.ANALYZED;
            }
            {
                TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
            }
            {
                dataStore.updateTrip(trip);
            }
            String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
                .getDriverId();
            {
                GallevoImpl2.getOrCreateInstance(analyzer.context)
                    .getEventJsonBuilder().sendTripValue("tripAnalysisLatency",
                            Clock.getTimestamp() - trip.timestampEnd);
            }
            {
                Context context = analyzer.context;
                Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
                intent.putExtra("data", trip);
                intent.putExtra("driver_id", driverId);
                Broadcaster.sendBroadcast(context, intent);
            }
        }
    }

    /**
     * Used for valid trips with PGR on and speeding off; replayTrip runs without speed limits, so
     * only the PGR sources exist and the high-frequency source supplies the last fix.
     */
    private static final class PgrReplayTask extends PostTripAnalyzer.WaitTask {
        final PostTripAnalyzer analyzer;
        final DataStore dataStore;
        final Trip trip;
        public PgrReplayTask(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
            analyzer.super();
            this.analyzer = analyzer;
            this.dataStore = dataStore;
            this.trip = trip;
        }

        @Override
        public final void run() {
            {
                // Analyze whatever data has been collected so far, then update state
                analyzer.replayTrip(dataStore, trip, null, false);
            }
            {
                // Changing state to analyzed
                trip.state = Trip.TripState.ANALYZED;
            }
            {
                TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
            }
            {
                dataStore.updateTrip(trip);
            }
            String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
                .getDriverId();
            {
                GallevoImpl2.getOrCreateInstance(analyzer.context)
                    .getEventJsonBuilder().sendTripValue("tripAnalysisLatency",
                            Clock.getTimestamp() - trip.timestampEnd);
            }
            {
                Context context = analyzer.context;
                Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
                intent.putExtra("data", trip);
                intent.putExtra("driver_id", driverId);
                Broadcaster.sendBroadcast(context, intent);
            }
        }
    }
}
