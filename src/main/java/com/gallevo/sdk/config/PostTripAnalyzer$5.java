package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Same flow as the task without data: a replay with speed limits on and null data.
 */
public final class PostTripAnalyzer$5 extends PostTripAnalyzer.WaitTask { 
    final PostTripAnalyzer analyzer;
    final DataStore dataStore;
    final Trip trip;
    public PostTripAnalyzer$5(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
        analyzer.super();
        this.analyzer = analyzer;
        this.dataStore = dataStore;
        this.trip = trip;
    }

    @Override
    public final void run() {
        {
            // Null data means no speed-limit record is inserted before the replay.
            analyzer.replayWithSpeedLimits(null, dataStore, trip);
        }
        {
            // Changing state to analyzed
            trip.state = Trip.TripState.ANALYZED;
        }
        {
            // The summary follows the replay so PGR results are included.
            TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
        }
        {
            dataStore.updateTrip(trip);
        }
        String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
            .getDriverId();
        {
            // Time from trip end to now, including replay.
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
