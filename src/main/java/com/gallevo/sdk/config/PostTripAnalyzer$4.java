package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Replays with speed-limit processing on but no speed-limit data to save.
 */
public final class PostTripAnalyzer$4 extends PostTripAnalyzer.WaitTask { 
    final PostTripAnalyzer analyzer;
    final DataStore dataStore;
    final Trip trip;
    public PostTripAnalyzer$4(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
        analyzer.super();
        this.analyzer = analyzer;
        this.dataStore = dataStore;
        this.trip = trip;
    }

    @Override
    public final void run() {
        {
            // Passing null skips saving speed-limit data while keeping speeding detection.
            analyzer.replayWithSpeedLimits(null, dataStore, trip);
        }
        {
            // Changing state to analyzed
            trip.state = Trip.TripState.ANALYZED;
        }
        {
            // Stored after the replay, and before the update writes the analyzed state.
            TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
        }
        {
            dataStore.updateTrip(trip);
        }
        String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
            .getDriverId();
        {
            // Latency covers the replay time, measured from trip end.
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
