/*
 * Feeds a trip's GPS points into a transit detector that needs GIS grid data before it can run.
 * Each point goes to the detector, or into bufferedPoints while no detector exists, and the
 * point's GisGrid is loaded or fetched unless an equal grid is already in pendingFetches. On a
 * successful load with data, the callback creates and starts the detector on first use, replaces
 * its GIS data with that grid's and replays the buffer. A load with no data, or one that arrives
 * after deactivation, calls stopDetection instead. stopDetection ends the detector's trip, records
 * isTransitTrip and leaves the manager inactive, since active is only set true in the constructor.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public final class TransitGisManager {
  boolean active;
  final ScheduledExecutorService executor;
  DataStore dataStore;
  public TransitGisManager(DataStore dataStore, ScheduledExecutorService executor, long tripStart, Context context) {
    this.dataStore = dataStore;
    this.context = context;
    this.active = true;
    this.executor = executor;
    this.tripStart = tripStart;
  }
  Context context;
  DataSourceAdapter transitListener;
  ActiveTrip transitDetector;
  long tripStart;
  final List<GisGrid> pendingFetches = new ArrayList<>();
  public boolean isTransitTrip;

  public final void onLocation(final GPS gps) {
    if (!active) {
      return;
    }
    if (transitDetector != null) {
      transitDetector.processGps(gps);
    } else {
      bufferedPoints.add(gps);
    }
    final GisGrid grid = new GisGrid(context, gps);
    // contains uses GisGrid.equals, so a grid equal to one already requested starts no second
    // fetch.
    if (pendingFetches.contains(grid)) {
      return;
    }
    pendingFetches.add(grid);
    grid.loadOrFetch(new GisGrid.LoadCallback() {
      @Override
      public void onResult(boolean success) {
        if (!success) {
          // A failed load removes the grid, so a later point in it can retry the fetch.
          pendingFetches.remove(grid);
          return;
        }
        if(!active || grid.data == null) {
          GallevoLogger.log("TransitDetector", "onGridFetch", "Either transit is disabled or Gis data not added to transit detector for: " + grid, new Object[0]);
          stopDetection(gps);
        } else {
          if (transitDetector == null) {
            transitListener = new DataSourceAdapter(dataStore);
            transitDetector = ActiveTrip.create(dataStore, executor, context);
            transitDetector.enableTransitDetector(transitListener);
            transitDetector.startTrip(tripStart, TripStartReason.Auto, null, false, false, false);
            GallevoLogger.log("TransitDetector", "onGridFetch", "Transit detector started", new Object[0]);
          }
          // Earlier grid data is cleared, so the detector holds only the latest grid's data.
          transitDetector.clearTransitGisData();
          transitDetector.addTransitGisData(grid.data);
          GallevoLogger.log("TransitDetector", "onGridFetch", "Gis data added to transit detector: " + grid, new Object[0]);
          // Replays points buffered while waiting; the clear below runs in both branches, so no
          // point is replayed twice.
          for (GPS point : bufferedPoints.getPoints()) {
            transitDetector.processGps(point);
          }
        }
        bufferedPoints.clear();
      }
    }, dataStore.gisGridStore, GallevoSharedPreferences.getInstance(context).getConfiguration().getSdkKey(), executor);
  }

  public final void stopDetection(GPS gps) {
    if (transitDetector != null) {
      // The detector's trip ends now with DriveTimeout, and its transit verdict is read before the
      // detector is disabled.
      transitDetector.endTrip(Clock.getTimestamp(), gps, TripEndReason.DriveTimeout);
      isTransitTrip = transitDetector.isTransitTrip();
      transitDetector.disableTransitDetector();
    }
    // With active false, every later onLocation call returns at once.
    transitDetector = null;
    active = false;
    transitListener = null;
    pendingFetches.clear();
  }

  /**
   * Buffers points while no detector exists; 120 is the window size passed to SlidingTimeWindow.
   */
  final SlidingTimeWindow<GPS> bufferedPoints = new SlidingTimeWindow<>(120, GPS.class);

}
