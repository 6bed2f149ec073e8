package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that allows fetching data points for a given data type.
 */
public final class DataPointFetcher {

  /**
   * Local store containing data points.
   */
  private final DataStore tripStore;

  /**
   * SDK configuration.
   */
  private final SdkConfig sdkConfig;

  /**
   * Constructs a new instance of DataPointFetcher.
   *
   * @param tripStore Trip store.
   * @param sdkConfig SDK configuration object.
   */
  public DataPointFetcher(DataStore tripStore, SdkConfig sdkConfig) {
    this.tripStore = tripStore;
    this.sdkConfig = sdkConfig;
  }

  /**
   * Returns a list of DataPoints from the trip store between {@code startTimeStamp}
   * and {@code endTimeStamp}.
   *
   * @param dataType       Type of DataPoints to fetch.
   * @param startTimeStamp Start of the window to fetch data points from, in ms.
   * @param endTimeStamp   End of the window to fetch data points from, in ms.
   * @param limit          Limit the number of items fetched in each call to this parameter.
   */
  public List<? extends DataPoint> fetchDataPoints(
      DataType dataType,
      long startTimeStamp,
      long endTimeStamp,
      int limit
  ) {
    // Only the leading run of analyzed trips is returned, so the upload watermark never passes a
    // trip still awaiting analysis.
    if (dataType == DataType.TripSummary || dataType == DataType.Trip) {
      List<DataPoint> tripList = new ArrayList<>();
      List<Trip> trips = tripStore.getTrips(startTimeStamp, endTimeStamp, limit);
      for (Trip trip : trips) {
        if (trip.state == Trip.TripState.ANALYZED) {
          TripSummary tripSummary = TripUtil.buildTripSummary(trip, tripStore);
          tripSummary.summaryOnly = sdkConfig.upload.summaryOnly;
          tripSummary.experimentId = sdkConfig.experimentId;
          tripList.add(tripSummary);
        } else {
          // Stop at the first trip that is not analyzed yet.
          break;
        }
      }
      return tripList;
    } else if (isHighFreqGpsEnabled(dataType)) {
      final Class<?> pointClass = HighFreqGps.class;
      return tripStore.query(
          pointClass,
          startTimeStamp,
          endTimeStamp,
          limit);
    } else if (DataTypeRegistry.getClassForType(dataType) != null) {
      final Class<?> pointClass = DataTypeRegistry.getClassForType(dataType);
      return tripStore
          .query(
              pointClass,
              startTimeStamp,
              endTimeStamp,
              limit);
    } else if (dataType == DataType.GeoFence) {
      return Collections.emptyList();
    }

    // noinspection ThrowableNotThrown
    new IllegalStateException("Unable to fetch data points of unknown type: " + dataType.name());
    ErrorReporter.noOp();
    return Collections.emptyList();
  }

  /**
   * Returns a list of DataPoints for a given data type in the given time ranges.
   *
   * @param dataType Type of DataPoints to fetch
   * @param timeRanges Time windows specifying start and end timestamps in ms
   *                   between which to fetch data points
   */
  public List<? extends DataPoint> fetchDataPointsForWindows(
      DataType dataType,
      @NonNull List<TimeRange> timeRanges) {
    final Class<?> pointClass;
    pointClass = DataTypeRegistry.getClassForType(dataType);
    if (isHighFreqGpsEnabled(dataType)) {
      return getDataPointsForWindows(HighFreqGps.class, timeRanges);
    }
    if (pointClass == null) {
      return Collections.emptyList();
    }
    return getDataPointsForWindows(pointClass, timeRanges);
  }

  private boolean isHighFreqGpsEnabled(final DataType dataType) {
    // Compared to Boolean.TRUE so a null setting counts as disabled.
    return dataType == DataType.GPS && (sdkConfig.misc.enableHighFreqGpsAndroid == Boolean.TRUE);
  }

  /**
   * Caps the total at 10000 points across all windows; each query asks only for the remaining
   * quota.
   */
  private List<? extends DataPoint> getDataPointsForWindows(
      Class<?> pointClass,
      @NonNull List<TimeRange> timeRanges) {
    final List<DataPoint> dataPoints = new ArrayList<>();
    int fetchedCount = 0;
    for (TimeRange timeRange : timeRanges) {
      // Thread.interrupted clears the flag, so callers checking isInterrupted later will not see
      // it; partial results are dropped.
      if (Thread.interrupted()) {
        return Collections.emptyList();
      }
      List<? extends DataPoint> pointsInWindow
          = tripStore.query(pointClass, timeRange.start, timeRange.end, 10000 - fetchedCount);

      dataPoints.addAll(pointsInWindow);
      fetchedCount += pointsInWindow.size();
      if (fetchedCount >= 10000) {
        break;
      }
    }
    return dataPoints;
  }
}
