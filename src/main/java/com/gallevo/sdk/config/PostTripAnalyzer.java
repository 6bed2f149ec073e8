package com.gallevo.sdk.config;

import android.content.Context;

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
    public static final Object lock = new Object();
    public Context context;
    private EventManager speedLimitProcessor;
    private ActiveTrip tripProcessor;
    private GpsIterator<GPS> gpsSource = null;
    private RecordIterator<Motion> motionSource = null;
    private GpsIterator<HighFreqGps> highFreqGpsSource = null;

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
        // With neither speed limits nor PGR there is nothing to replay, so -1 marks the PGR
        // distance as not computed.
        if (!withSpeedLimits && !isPgrEnabled()) {
            trip.pgrDistance = -1.0;
            return;
        }
        GallevoLogger.debug(TAG, "replayDataToTripProcessor", "Replaying data for " +
                "post trip analysis");
        // A fresh trip processor is built on every replay, so state from an earlier replay is
        // never carried over.
        tripProcessor = ActiveTrip.create(dataStore,
                GallevoImpl2.getOrCreateInstance(context).getExecutor(), context);

        // The GPS source is only created by initProcessors, so without speed limits it stays null
        // unless a previous call set it.
        if (withSpeedLimits) {
            initProcessors(dataStore, trip, speedLimitData);
        }
        // Sources must exist before dispatch, and the PGR calculator must be enabled before
        // startTrip so replayed data reaches it.
        initPgrSources(dataStore, trip);
        tripProcessor.startTrip(trip.timestamp, trip.tripStartReason, null, false, false, false);
        final TripDataDispatcher dispatcher = new TripDataDispatcher(null, tripProcessor,
                Collections.emptyList());
        dispatcher.dispatch(gpsSource, motionSource, null, highFreqGpsSource);

        // The last GPS comes from the standard source when present, otherwise from the
        // high-frequency source; if both are null this throws.
        GPS lastGps = null;
        if (gpsSource != null) {
            lastGps = gpsSource.current;
        } else {
            lastGps = highFreqGpsSource.current;
        }
        tripProcessor.endTrip(trip.timestampEnd, lastGps, TripUtil.parseTripEndReason(
                trip.tripEndReason));
        // The fraction scales the trip's own distance, e.g. 0.25 of 12000 gives 3000; -1 when PGR
        // is off.
        double pgrDistance = isPgrEnabled() ?
                tripProcessor.getTripSummary().getPgrDistanceFraction() * (trip.distance) :
                -1;
        trip.pgrDistance = pgrDistance;
        // Disabled only after the summary has been read, since the distance comes from it.
        stopPgrDistanceCalculator();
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
        // A null array skips saving; the replay still runs with speed-limit processing on.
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
     * Speeding detection starts at the trip start time and is fed by the trip processor it is
     * given.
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
     * Both flags must be exactly Boolean.TRUE; a null flag counts as off. The config is read
     * afresh on each call, so a change mid-replay alters later checks.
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
            // Waiters on the shared static lock are all woken, whichever analyzer or trip they
            // wait for.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
