package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Replays with fetched speed-limit data, then finishes the trip as the other tasks do.
 */
public final class PostTripAnalyzer$3 extends PostTripAnalyzer.WaitTask { 
    final PostTripAnalyzer analyzer;
    final byte[] speedLimitData;
    final DataStore dataStore;
    final Trip trip;
    public PostTripAnalyzer$3(PostTripAnalyzer analyzer, byte[] speedLimitData, DataStore dataStore, Trip trip) {
        analyzer.super();
        this.analyzer = analyzer;
        this.speedLimitData = speedLimitData;
        this.dataStore = dataStore;
        this.trip = trip;
    }

    @Override
    public final void run() {
        {
            // An empty array is treated as no data, so nothing is saved; a null array would throw
            // here.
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
            // The summary is stored after the replay so it reflects the replayed trip and its PGR
            // distance.
            TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
        }
        {
            dataStore.updateTrip(trip);
        }
        String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
            .getDriverId();
        {
            // Latency is measured after the replay, so replay time is included.
            GallevoImpl2.getOrCreateInstance(analyzer.context)
                .getMetricsReporter().recordValue("tripAnalysisLatency",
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
