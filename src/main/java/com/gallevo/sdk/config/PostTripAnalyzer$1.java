package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

/**
 * Marks the trip analyzed without any replay, then stores its summary if none exists.
 */
public final class PostTripAnalyzer$1 extends PostTripAnalyzer.WaitTask { 
    final PostTripAnalyzer analyzer;
    final Trip trip;
    final DataStore dataStore;
    final Context context;
    public PostTripAnalyzer$1(PostTripAnalyzer analyzer, Trip trip, DataStore dataStore, Context context) {
        analyzer.super();
        this.analyzer = analyzer;
        this.trip = trip;
        this.dataStore = dataStore;
        this.context = context;
    }

    @Override
    public final void run() {
        // The state is saved before the summary is stored, unlike the other tasks.
        trip.state = Trip.TripState.ANALYZED;
        dataStore.updateTrip(trip);
        // update trip summary
        TripUtil.storeTripSummaryIfAbsent(context, trip, dataStore);
    }
}
