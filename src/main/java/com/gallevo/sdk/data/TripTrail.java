/*
 * Holds one trail point of a trip: the inherited timestamp plus latitude, longitude and course
 * copied from a GPS reading, and a speed-limit flag. getTripTrailPoint builds a point from a GPS
 * fix. asMapForUpload drops the flag from the upload map, and toJson writes only the four position
 * fields.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.config.DataPoint;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single trail point inside the trip.
 */
public class TripTrail extends DataPoint {
  private static final String LOG_TAG = "TripTrail";

  /**
   * GPS reading: latitude
   */
  public double latitude;

  /**
   * GPS reading: longitude
   */
  public double longitude;

  /**
   * GPS reading: course
   */
  public int course;

  /**
   * Whether this is a speed limit point.
   */
  public boolean isSpeedLimitPoint;

  @Override
  public int uploadSizeBytes() {
    // Fixed estimate of 28 bytes: 8 each for timestamp, latitude and longitude plus 4 for course;
    // the speed-limit flag is not counted.
    int size =
        8 + // Timestamp
            8 + // Latitude
            8 + // Longitude
            4;  // Course

    return size;
  }

  @Override public boolean equals(Object obj) {
    if (obj instanceof TripTrail) {
      TripTrail other = (TripTrail) obj;
      if (super.equals(other) &&
          other.latitude == latitude &&
          other.longitude == longitude &&
          other.course == course &&
          other.isSpeedLimitPoint == isSpeedLimitPoint) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // XOR folds each field's boxed hash into the parent hash, covering the same fields that equals
    // compares.
    int hash = super.hashCode();
    hash ^= Double.valueOf(latitude).hashCode();
    hash ^= Double.valueOf(longitude).hashCode();
    hash ^= Integer.valueOf(course).hashCode();
    hash ^= Boolean.valueOf(isSpeedLimitPoint).hashCode();

    return hash;
  }

  @Override public Map<String, Object> asMapForUpload() {
    Map<String, Object> result = super.asMapForUpload();

    // isSpeedLimitPoint is not sent to the backend
    result.remove("isSpeedLimitPoint");

    return result;
  }

  /**
   * Copies timestamp, position and course; isSpeedLimitPoint keeps its default of false.
   */
  public static TripTrail getTripTrailPoint(GPS gpsPoint) {
    TripTrail tripTrailPoint = new TripTrail();
    tripTrailPoint.timestamp = gpsPoint.timestamp;
    tripTrailPoint.latitude = gpsPoint.latitude;
    tripTrailPoint.longitude = gpsPoint.longitude;
    tripTrailPoint.course = gpsPoint.course;
    return tripTrailPoint;
  }

  public JSONObject toJson() {
    // JSONObject.put rejects NaN or infinite doubles with JSONException, and this method then
    // returns null, so callers must handle a null result.
    try {
      JSONObject json = new JSONObject();
      json.put("latitude", latitude);
      json.put("longitude", longitude);
      json.put("timestamp", timestamp);
      json.put("course", course);
      return json;
    } catch (JSONException e) {
      return null;
    }
  }

}
