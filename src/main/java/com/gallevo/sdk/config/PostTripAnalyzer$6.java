package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Replays only for PGR distance; with PGR off the replay returns at once and sets -1.
 */
public final class PostTripAnalyzer$6 extends PostTripAnalyzer.WaitTask { 
    final PostTripAnalyzer analyzer;
    final DataStore dataStore;
    final Trip trip;
    public PostTripAnalyzer$6(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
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
            // The summary is stored after replay and state change, before the update.
            TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
        }
        {
            dataStore.updateTrip(trip);
        }
        String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
            .getDriverId();
        {
            // Latency counts from trip end and includes any replay.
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
