package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.data.Trip;

/**
 * Finishes a trip without replay: marks it analyzed, saves it, records latency and broadcasts the
 * result.
 */
public final class PostTripAnalyzer$2 extends PostTripAnalyzer.WaitTask { 
    final PostTripAnalyzer analyzer;
    final DataStore dataStore;
    final Trip trip;
    public PostTripAnalyzer$2(PostTripAnalyzer analyzer, DataStore dataStore, Trip trip) {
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
            // The summary is stored before the update so the saved trip already carries the
            // analyzed state.
            TripUtil.storeTripSummaryIfAbsent(analyzer.context, trip, dataStore);
        }
        {
            dataStore.updateTrip(trip);
        }
        String driverId = GallevoSharedPreferences.getInstance(analyzer.context)
            .getDriverId();
        {
            // Latency is the time from trip end to now, in the same units as the timestamps.
            GallevoImpl2.getOrCreateInstance(analyzer.context)
                .getMetricsReporter().recordValue("tripAnalysisLatency",
                        Clock.getTimestamp() - trip.timestampEnd);
        }
        {
            Context context = analyzer.context;
            // The broadcast holds the whole trip and the current driver id.
            Intent intent = new Intent("com.gallevo.sdk.drive_analyzed");
            intent.putExtra("data", trip);
            intent.putExtra("driver_id", driverId);
            Broadcaster.sendBroadcast(context, intent);
        }
    }
}
