/*
 * Builds a one-day summary of recognized activity points, split into those falling inside recorded
 * trips and the rest, by querying the data store each time takeJson is called. It listens to no
 * events and keeps no file, so onIntent and deleteMetricFile do nothing and every call recomputes
 * from stored data.
 */
package com.gallevo.sdk.config;

import android.content.Intent;

import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the recognized activity points of the last day recorded in and out of trips.
 */
public final class ActivityUsageMetricGenerator extends MetricGenerator {

  private static final List<String> eventTypes;
  private DataStore dataStore;

  static {
    eventTypes = Collections.singletonList("recognized_activity_usage");
  }

  @Override
  public final void deleteMetricFile() {
  }

  public ActivityUsageMetricGenerator(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Override
  public final List<String> getActions() {
    return eventTypes;
  }

  @Override
  public final UsageSource getMetricType() {
    return UsageSource.RecognizedActivityUsage;
  }

  @Override
  public final void onIntent(Intent intent) {
  }

  @Override
  public final JSONObject takeJson() {
    final long to = Clock.getTimestamp();
    final long from = to - Constants.MILLISEC_PER_DAY;
    final int numActivitiesRecorded =
        dataStore.query(RecognizedActivity.class, from, to, -1).size();
    int total = 0;
    // Each trip's points are counted only within the window, so they never exceed the day total.
    for (Trip trip : dataStore.getTrips(from, to, -1)) {
      total += dataStore.query(RecognizedActivity.class,
          Math.max(trip.timestamp, from), Math.min(trip.timestampEnd, to), -1).size();
    }

    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("InTripNumPoints", total);
      // The out-of-trip count is the day total minus the in-trip sum; for example 10 points in the
      // day with 4 inside trips gives InTripNumPoints 4 and OutOfTripNumPoints 6.
      jsonObject.put("OutOfTripNumPoints", numActivitiesRecorded - total);
      return jsonObject;
    } catch (JSONException e) {
      GallevoLogger.log("ActivityUsageMetricGenerator", "finalizeMetric",
          "Error creating Recognized Activity Usage Metric in finalize: %s", e.getMessage());
      // A JSON failure is logged and null is returned instead of a partial object.
      return null;
    }
  }
}
