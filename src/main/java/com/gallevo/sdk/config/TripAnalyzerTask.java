/*
 * Runs post trip analysis for stored trips from the TripSummary upload watermark up to now, unless
 * the static analysisDisabled flag is set. Trips already in the ANALYZED state are skipped. Each
 * other trip gets a new PostTripAnalyzer run while holding PostTripAnalyzer.lock, and after a
 * success the task waits on that lock before the next trip. A failed analysis or an interrupt ends
 * the whole run.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.data.Trip;

import java.util.List;

/**
 * Class to run the post trip analysis for the trips in the local trip store that are not
 * analyzed yet.
 */
public final class TripAnalyzerTask implements Runnable {

  public static boolean analysisDisabled = false;
  private Context context;
  private DataStore tripStore;

  public TripAnalyzerTask(Context context, DataStore tripStore) {
    this.context = context;
    this.tripStore = tripStore;
  }

  @Override
  public void run() {
    if (!analysisDisabled) {
      analyzeTrips();
    }
  }

  private void analyzeTrips() {
    GallevoSharedPreferences sharedPreferences =
        GallevoSharedPreferences.getInstance(context);
    // Read once, so every trip in this run sees the same network availability.
    DeviceState deviceState =
        DeviceState.getState(
            context,
            sharedPreferences.getSdkConfig().upload);
    // the instance is not used
    new SpeedLimitFetcher();

    long uploadWatermark = tripStore.getClientSnapshot().getUploadWatermark(DataType.TripSummary);
    long currentTimestamp = Clock.getTimestamp();

    // Start analysis for the trips which are currently pending
    List<Trip> trips = tripStore.getTrips(uploadWatermark, currentTimestamp, -1);
    for (Trip trip : trips) {
      if (Thread.currentThread().isInterrupted()) {
        break;
      }
      boolean analysisComplete = (trip.state == Trip.TripState.ANALYZED);
      if (!analysisComplete) {
        PostTripAnalyzer tripAnalyzer = new PostTripAnalyzer();
        // Holding the lock is required for wait below, and wait releases it while blocked.
        synchronized (PostTripAnalyzer.lock) {
          analysisComplete =
              tripAnalyzer.analyzeTrip(context, tripStore, trip, deviceState.networkAvailable);
          if (!analysisComplete) {
            GallevoLogger.log(
                "TripAnalyzerTask",
                "analyzeTrips",
                "Post trip analysis failed for trip: %d",
                trip.timestamp);
            return;
          }
          GallevoLogger.log(
              "TripAnalyzerTask",
              "analyzeTrips",
              "Post trip analysis succeeded for trip: %d",
              trip.timestamp);
          // Wait until the analyzer notifies the lock.
          try {
            PostTripAnalyzer.lock.wait();
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }
  }
}
