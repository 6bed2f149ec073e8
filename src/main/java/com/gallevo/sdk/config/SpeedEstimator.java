/*
 * Estimates speed in one batch over a fixed list of GPS fixes. It first drops fixes that are too
 * inaccurate or too close in time. Each kept fix then gets the device's raw speed, median-filtered
 * over 3 points, or a neighbour-pair speed estimate when the raw speed was rejected. Positions are
 * median-filtered over 5 points. getPercentileSpeed sorts these per-point speeds and picks the
 * 99th percentile; SpeedSmoother applies similar steps incrementally, one fix at a time.
 */
package com.gallevo.sdk.config;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Deprecated
public final class SpeedEstimator {
  private List<GPS> gpsPoints;

  public SpeedEstimator(final List<GPS> gpsPoints) {
    this.gpsPoints = gpsPoints;
  }

  /**
   * Returns -1 when no fix survives filtering.
   */
  public double getPercentileSpeed() {
    double percentileSpeed = -1;
    List<SmoothedGpsPoint> smoothedPoints = computeSmoothedPoints();
    if (!smoothedPoints.isEmpty()) {
      Collections.sort(smoothedPoints, new Comparator<SmoothedGpsPoint>() {
        @Override
        public int compare(SmoothedGpsPoint lhs, SmoothedGpsPoint rhs) {
          if(lhs.estimatedSpeed < rhs.estimatedSpeed) {
            return -1;
          } else if (lhs.estimatedSpeed == rhs.estimatedSpeed){
            return 0;
          } else {
            return 1;
          }
        }
      });
      int percentile = 99;
      // Floors size times 0.99, so the index is always below the size. With 10 points, 9.9 becomes
      // 9, the fastest point; with 200 points it becomes 198.
      int pos = (int)(smoothedPoints.size() * (double)percentile/(double)100);
      percentileSpeed = smoothedPoints.get(pos).estimatedSpeed;
    }
    return percentileSpeed;
  }

  /**
   * All intermediate lists line up index by index with the filtered fixes, so entry i of each
   * describes the same fix. The gps field of the returned points is left unset.
   */
  public List<SmoothedGpsPoint> computeSmoothedPoints() {
    List<GPS> filteredGpsPoints = filterByAccuracyAndInterval(gpsPoints);
    List<Double> neighborSpeedEstimates = getNeighborSpeeds(filteredGpsPoints);
    List<Double> phoneSpeeds = getRawSpeeds(filteredGpsPoints);

    List<Double> lat = new ArrayList<Double>();
    List<Double> lon = new ArrayList<Double>();
    for (GPS d : filteredGpsPoints) {
      lat.add(d.latitude);
      lon.add(d.longitude);
    }

    MedianFilter medianFilter100m = new MedianFilter(5);
    List<Double> smoothedLatForComputation =
      medianFilter100m.applyFilter(lat);
    List<Double> smoothedLonForComputation =
      medianFilter100m.applyFilter(lon);
    List<SmoothedGpsPoint> response = new ArrayList<SmoothedGpsPoint>();

    for(int i = 0; i < phoneSpeeds.size(); i++) {
      double speedEstimate;
      // A negative value marks a raw speed that was rejected, so the neighbour estimate is used
      // instead, and that estimate may itself be -1.
      if (phoneSpeeds.get(i) < 0) { // If phone speed quality is not good
        // Try using location estimate
        speedEstimate = neighborSpeedEstimates.get(i);
      } else {
        speedEstimate = phoneSpeeds.get(i);
      }

      SmoothedGpsPoint smoothedGpsPoint = new SmoothedGpsPoint();
      smoothedGpsPoint.estimatedSpeed = speedEstimate;
      smoothedGpsPoint.timestamp = filteredGpsPoints.get(i).timestamp;
      smoothedGpsPoint.smoothedLatitude = smoothedLatForComputation.get(i);
      smoothedGpsPoint.smoothedLongitude = smoothedLonForComputation.get(i);
      response.add(smoothedGpsPoint);
    }
    return response;
  }

  private static List<Double> getRawSpeeds(final List<GPS> gpsPoints) {
    final double MAX_SPEED_QUALITY = 70;
    List<Double> rawSpeedsUnfiltered = new ArrayList<Double>();
    for (GPS dp : gpsPoints) {
      // Raw speeds above 70 become -1 before the width-3 median, which only runs once at least 3
      // values exist. For example, 12, 80, 13 becomes 12, -1, 13 before filtering.
      if(dp.rawSpeed <= MAX_SPEED_QUALITY) {
        rawSpeedsUnfiltered.add(dp.rawSpeed);
      } else {
        // Mark it invalid
        rawSpeedsUnfiltered.add(-1d);
      }
    }

    if (rawSpeedsUnfiltered.size() >= 3) {
      MedianFilter filter = new MedianFilter(3);
      return filter.applyFilter(rawSpeedsUnfiltered);
    }
    return rawSpeedsUnfiltered;
  }

  /**
   * This function computes the speed of every point by taking the
   * median of the speeds between 10 different GPS point pairs.
   */
  @VisibleForTesting
  private static List<Double> getNeighborSpeeds(final List<GPS> gpsPoints) {
    final double MAX_SPEED_QUALITY = 70;

    List<Double> rawSpeeds = new ArrayList<Double>();
    for(int i = 0; i < gpsPoints.size(); i++) {
      List<Double> pairSpeeds = new ArrayList<Double>();
      // The ten pairs span offsets from -3 to +3 around i. Near either end of the list,
      // out-of-range pairs return 0, which pulls those points' medians toward zero.
      pairSpeeds.add(speedBetween(i, i + 1, gpsPoints));
      pairSpeeds.add(speedBetween(i - 1, i, gpsPoints));
      pairSpeeds.add(speedBetween(i, i + 2, gpsPoints));
      pairSpeeds.add(speedBetween(i - 2, i, gpsPoints));
      pairSpeeds.add(speedBetween(i - 1, i + 1, gpsPoints));
      pairSpeeds.add(speedBetween(i - 2, i + 1, gpsPoints));
      pairSpeeds.add(speedBetween(i - 1, i + 2, gpsPoints));
      pairSpeeds.add(speedBetween(i - 3, i, gpsPoints));
      pairSpeeds.add(speedBetween(i, i + 3, gpsPoints));
      pairSpeeds.add(speedBetween(i - 2, i + 2, gpsPoints));

      double locationSpeedAcrossPoints = Collections.max(pairSpeeds);
      // A single pair faster than 70 makes the whole estimate for this point untrusted.
      if(locationSpeedAcrossPoints > MAX_SPEED_QUALITY) {
        rawSpeeds.add(-1d); // Setting it negative as this estimate shouldn't be trusted
      } else {
        rawSpeeds.add(MedianFilter.median(pairSpeeds));
      }
    }

    // The width-7 smoothing only runs when there are at least 7 points; shorter lists are returned
    // unsmoothed.
    if (rawSpeeds.size() >= 7) {
      MedianFilter filter = new MedianFilter(7);
      return filter.applyFilter(rawSpeeds);
    } else {
      return rawSpeeds;
    }
  }

  /**
   * This function computes the speed between two GPS points. Returns 0 if an index is out of
   * range and -1 if both points have the same timestamp.
   */
  private static double speedBetween(int pointIndex1, int pointIndex2, List<GPS> gpsPoints) {
    if (Math.min(pointIndex1, pointIndex2) < 0 ||
      Math.max(pointIndex1, pointIndex2) >= gpsPoints.size()) {
      return 0;
    } else {
      GPS p1 = gpsPoints.get(pointIndex1);
      GPS p2 = gpsPoints.get(pointIndex2);
      double dist = GeoMath.haversineMeters(p1.latitude, p1.longitude, p2.latitude, p2.longitude);
      // The absolute difference makes the pair's order irrelevant.
      long deltaTime = Math.abs(p2.timestamp - p1.timestamp);
      double time = (double)deltaTime/(double)1000; // converting to seconds
      if(time > 0) {
        return dist / time;
      } else {
        return -1;
      }
    }
  }

  // Remove accuracy > 65 and points less than 500ms after the last kept point
  private static List<GPS> filterByAccuracyAndInterval(List<GPS> gpsList) {
    final double MAX_ACCURACY = 65;
    final double MIN_TIME = 500;
    GPS lastGps = null;
    List<GPS> filteredList = new ArrayList<GPS>();
    // lastGps moves only on kept fixes. Fixes at 0, 300 and 600 ms keep 0 and 600, and a fix with
    // an earlier timestamp gives a negative difference and is dropped.
    for (GPS gps : gpsList) {
      if (gps.horizontalAccuracy > MAX_ACCURACY ||
        (lastGps != null && ((gps.timestamp - lastGps.timestamp) < MIN_TIME))) {
        continue;
      }
      filteredList.add(gps);
      lastGps = gps;
    }
    return filteredList;
  }
}
