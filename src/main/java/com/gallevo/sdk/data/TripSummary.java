package com.gallevo.sdk.data;

import androidx.annotation.Nullable;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.SpeedLimitQueryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the summary and info about trips, detected by SDK.
 */
public class TripSummary extends DataPoint {
  private static final String LOG_TAG = "TripSummary";

  /**
   * Stores the summary information for a trip.
   */
  public Trip trip;

  /**
   * List of events reported during the trip.
   */
  public List<Event> events;

  /**
   * Raw data about the trip, represented as a series of GPS coordinates.
   */
  public List<TripTrail> tripTrail;

  /**
   * List of speed limit query points.
   */
  @Nullable
  public List<SpeedLimitQueryPoint> speedLimitQueryPoints;

  /**
   * Insight about the trip.
   */
  public TripInsight tripInsight;

  /**
   * Version of the Trip Summary created
   */
  public int tripSummaryVersion;

  /**
   * Whether this is a summary-only trip.
   */
  public boolean summaryOnly;

  /**
   * Experiment id
   */
  public String experimentId;

  /**
   * Speed limit data.
   */
  public byte[] speedLimitData;

  @Override
  public int uploadSizeBytes() {
    // A fixed estimate that ignores the actual number of events or trail points: 150 * 1024 =
    // 153600 bytes.
    return 150 * 1024; // 150kB
  }

  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = new HashMap<>();
    // trip, events and tripTrail are dereferenced without null checks, so all three must be set
    // before upload. An empty events or trail list still produces an empty list under its key.
    map.put("trip", trip.asMapForUpload());

    List<Map<String, Object>> eventsMapList = new ArrayList<>();
    for (Event event : events) {
      eventsMapList.add(event.asMapForUpload());
    }
    map.put("events", eventsMapList);

    List<Map<String, Object>> trailList = new ArrayList<>();
    for (TripTrail trail : tripTrail) {
      trailList.add(trail.asMapForUpload());
    }
    map.put("trail", trailList);

    // The key is left out entirely when the list is null or empty, instead of being sent as an
    // empty list.
    if (speedLimitQueryPoints != null && !speedLimitQueryPoints.isEmpty()) {
      List<Map<String, Object>> speedLimitQueryPointsList = new ArrayList<>();
      for (SpeedLimitQueryPoint speedLimitQueryPoint : speedLimitQueryPoints) {
        Map<String, Object> speedLimitQueryPointMap = new HashMap<>();
        speedLimitQueryPointMap.put("speedLimitBeginTimestamp",
            speedLimitQueryPoint.speedLimitBeginTimestamp);
        speedLimitQueryPointMap.put("latitude", speedLimitQueryPoint.latitude);
        speedLimitQueryPointMap.put("longitude", speedLimitQueryPoint.longitude);
        // Scaled by one million and truncated toward zero, so 1.5 becomes 1500000. Values of
        // 2147.483648 or more saturate at Integer.MAX_VALUE.
        speedLimitQueryPointMap.put("rawSpeed", (int) (speedLimitQueryPoint.rawSpeed * 1000000.0));
        speedLimitQueryPointMap.put("course", speedLimitQueryPoint.course);

        speedLimitQueryPointsList.add(speedLimitQueryPointMap);
      }
      map.put("speed_limit_query_points", speedLimitQueryPointsList);
    }

    if (tripInsight != null) {
      map.put("trip_insight", tripInsight.asMapForUpload());
    }

    map.put("summary_only", summaryOnly);
    // This key is always present, and its value is null when experimentId is unset.
    map.put("experimentId", experimentId);
    map.put("trip_summary_version", tripSummaryVersion);

    // Always put, even when null, so the key is present with a null value.
    map.put("speed_limit_data", speedLimitData);

    return map;
  }

  /**
   * True for the summary itself and for each data point type that makes it up; false for any other
   * class, including subclasses.
   */
  public static boolean isPartOfTripSummary(Class<? extends DataPoint> dataPointClass) {
    return dataPointClass == TripSummary.class ||
        dataPointClass == Trip.class ||
        dataPointClass == Event.class ||
        dataPointClass == TripTrail.class ||
        dataPointClass == GPSDerivedFeature.class ||
        dataPointClass == SpeedLimitDataPoint.class;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    TripSummary other = (TripSummary) obj;
    if (summaryOnly != other.summaryOnly) {
      return false;
    }
    if (trip != null ? !trip.equals(other.trip) : other.trip != null) {
      return false;
    }
    if (events != null ? !events.equals(other.events) : other.events != null) {
      return false;
    }
    if (tripTrail != null ? !tripTrail.equals(other.tripTrail) : other.tripTrail != null) {
      return false;
    }
    if (tripInsight != null ? !tripInsight.equals(other.tripInsight) : other.tripInsight != null) {
      return false;
    }
    if (speedLimitQueryPoints != null ? !speedLimitQueryPoints.equals(other.speedLimitQueryPoints) : other.speedLimitQueryPoints != null) {
      return false;
    }
    if (tripSummaryVersion != other.tripSummaryVersion) {
      return false;
    }
    // Compares array contents rather than references, and two null arrays count as equal.
    if ((speedLimitData != null || other.speedLimitData != null) && !Arrays.equals(speedLimitData, other.speedLimitData)) {
      return false;
    }
    return experimentId != null ? experimentId.equals(other.experimentId) : other.experimentId == null;

  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares. Arrays.hashCode returns 0 for a null array.
    int result = super.hashCode();
    result = 31 * result + (trip != null ? trip.hashCode() : 0);
    result = 31 * result + (events != null ? events.hashCode() : 0);
    result = 31 * result + (tripTrail != null ? tripTrail.hashCode() : 0);
    result = 31 * result + (tripInsight != null ? tripInsight.hashCode() : 0);
    result = 31 * result + (speedLimitQueryPoints != null ? speedLimitQueryPoints.hashCode() : 0);
    result = 31 * result + (summaryOnly ? 1 : 0);
    result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
    result = 31 * result + tripSummaryVersion;
    result = 31 * result + Arrays.hashCode(speedLimitData);
    return result;
  }

  /** Returns the maximum number of events that would be uploaded to Gallevo.
   *
   * @return Max number of events allowed to be uploaded to Gallevo.
   */
  public int getMaxNumEventsToUpload() {
    // A fixed cap of 600 events per summary.
    return 600;
  }

  /**
   * Returns the maximum number of trip trails that would be uploaded to Gallevo.
   *
   * @return Max number of trip trails allowed to be uploaded to Gallevo.
   */
  public int getMaxNumTripTrailsToUpload() {
    // A fixed cap of 6666 trail points per summary.
    return 6666;
  }

}
