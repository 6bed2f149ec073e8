/*
 * Streams GPS fixes into smoothed speed and position estimates delivered to a listener. A fix that
 * is too inaccurate or arrives too soon is reported at once with sentinel values and future false.
 * Accepted fixes pass through two stages of seven-point windows. Stage one computes the centre
 * fix's neighbour speed and 3-point median raw speed. Stage two takes medians of those speeds and
 * of positions, and reports its centre fix with future true, so estimates trail the input by
 * several fixes. On the first full window of each stage, the three fixes before the centre are
 * also emitted, carrying the centre's values, so early fixes are not lost.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpeedSmoother {

  // ---------------------------------------------------------------------------------------------//
  //                                           classes                                            //
  // ---------------------------------------------------------------------------------------------//

  public interface SpeedListener {
    /**
     * future is false for fixes rejected and reported immediately, and true for estimates that
     * come out of the smoothing windows.
     */
    void onEstimate(SmoothedGpsPoint smoothedPoint, boolean future);
  }

  /**
   * One stage-one result, waiting to be pushed through the stage-two windows.
   */
  static final class SpeedSample {
    double neighborSpeed;
    GPS gps;
    double medianRawSpeed;

    private SpeedSample() { }
  }

  // ---------------------------------------------------------------------------------------------//
  //                                         member fields                                        //
  // ---------------------------------------------------------------------------------------------//

  private SlidingPointsWindow<Double> rawSpeedWindow;
  /**
   * gpsWindow and rawSpeedWindow make up stage one, filled once per accepted fix.
   */
  private SlidingPointsWindow<GPS> gpsWindow;
  private SpeedListener listener;
  /**
   * These five windows make up stage two, filled once per SpeedSample in the same order, so index
   * k in each refers to the same fix.
   */
  private SlidingPointsWindow<Double> speedWindow;
  private SlidingPointsWindow<Double> latitudeWindow;
  private SlidingPointsWindow<Double> longitudeWindow;
  private SlidingPointsWindow<Double> filteredSpeedWindow;
  private SlidingPointsWindow<GPS> outputGpsWindow;

  /**
   * Last accepted fix, used by isTooSoon; resetWindows does not clear it.
   */
  private GPS lastGps;
  /**
   * Both flags make priming happen once per instance. resetWindows leaves them set, so after a
   * reset only centre fixes are emitted.
   */
  private boolean outputsPrimed = false;
  private boolean samplesPrimed = false;

  // ---------------------------------------------------------------------------------------------//
  //                                         control flow                                         //
  // ---------------------------------------------------------------------------------------------//

  public SpeedSmoother(SpeedListener listener) {
    this.listener = listener;
    resetWindows();
  }

  public void resetWindows() {
    // The code treats a window as full at 7 points and reads index 3 as its centre.
    rawSpeedWindow = new SlidingPointsWindow<>(7, Double.class);
    gpsWindow = new SlidingPointsWindow<>(7, GPS.class);
    speedWindow = new SlidingPointsWindow<>(7, Double.class);
    latitudeWindow = new SlidingPointsWindow<>(7, Double.class);
    longitudeWindow = new SlidingPointsWindow<>(7, Double.class);
    filteredSpeedWindow = new SlidingPointsWindow<>(7, Double.class);
    outputGpsWindow = new SlidingPointsWindow<>(7, GPS.class);
  }

  public void addGps(GPS gps) {
    // Rejected fixes are reported right away and never enter any window.
    if (!isUsable(gps)) {
      SmoothedGpsPoint response = new SmoothedGpsPoint();
      response.timestamp = gps.timestamp;
      response.gps = gps;

      listener.onEstimate(response, false);
      return;
    }

    // anything that is added is a real GPS
    pushGps(gps);

    // Updated only for accepted fixes, so the 500 ms gap is measured from the last accepted fix.
    lastGps = gps;
  }

  // ---------------------------------------------------------------------------------------------//
  //                                       primary helpers                                        //
  // ---------------------------------------------------------------------------------------------//

  private void pushGps(GPS gps) {
    // add to our gps window
    gpsWindow.add(gps);

    // add a speed estimate to our raw speed window
    double rawSpeed = gps.rawSpeed;
    // The same 70 ceiling as the neighbour check; -1 marks the raw speed as unusable.
    double rawSpeedResponse = rawSpeed <= 70 ? rawSpeed : -1;
    rawSpeedWindow.add(rawSpeedResponse);

    List<GPS> gpsWindowPoints = gpsWindow.getPoints();
    if (gpsWindowPoints.size() < 7) {
      return;
    }

    // With 7 points the centre is index 3, and the raw-speed median uses indices 2, 3 and 4.
    int windowCenter = gpsWindowPoints.size() / 2;

    GPS centerGps = gpsWindowPoints.get(windowCenter);

    double neighborSpeed = medianNeighborSpeed(windowCenter, gpsWindowPoints);

    List<Double> rawSpeedPoints = rawSpeedWindow.getPoints();
    List<Double> rawSpeedWindowPoints =
                      rawSpeedPoints.subList(windowCenter - 1, windowCenter + 2);
    double medianRawSpeed = MedianFilter.median(rawSpeedWindowPoints);

    // prime with first samples if we have not emitted before
    if (!samplesPrimed) {
      // On the first full window, fixes 0 to 2 are emitted with the centre's speed values.
      // Together with the centre that gives stage two 4 samples, and each later accepted fix adds
      // one more.
      for (int i = 0; i < 3; ++i) {
        SpeedSample sample = new SpeedSample();
        sample.neighborSpeed = neighborSpeed;
        sample.gps = gpsWindowPoints.get(i);
        sample.medianRawSpeed = medianRawSpeed;
        emitSample(sample);
      }

      samplesPrimed = true;
    }

    // now add the primary sample
    SpeedSample sample = new SpeedSample();
    sample.neighborSpeed = neighborSpeed;
    sample.gps = centerGps;
    sample.medianRawSpeed = medianRawSpeed;
    emitSample(sample);
  }

  private void emitSample(SpeedSample sample) {
    // emit samples in order
    speedWindow.add(sample.neighborSpeed);
    latitudeWindow.add(sample.gps.latitude);
    longitudeWindow.add(sample.gps.longitude);
    filteredSpeedWindow.add(sample.medianRawSpeed);
    outputGpsWindow.add(sample.gps);

    // emit outputs when we have all of our values
    List<Double> speedWindowPoints = speedWindow.getPoints();
    // Stage two needs 7 samples: 4 come from the first full GPS window and one from each accepted
    // fix after it.
    if (speedWindowPoints.size() < 7) {
      return;
    }

    double medianSpeed = MedianFilter.median(speedWindowPoints);
    double medianRawSpeed = filteredSpeedWindow.getPoints().get(3);

    // The centre sample's median raw speed is preferred. When it is negative, the median of the
    // seven neighbour speeds is used instead; for example, -1 with neighbour speeds 5, 6, 6, 7, 7,
    // 8 and 9 gives 7.
    double speedResponse = medianRawSpeed < 0 ? medianSpeed : medianRawSpeed;

    double smoothedLat = MedianFilter.median(latitudeWindow.getPoints());
    double smoothedLon = MedianFilter.median(longitudeWindow.getPoints());
    GPS outputGps = outputGpsWindow.getPoints().get(3);

    if (!outputsPrimed) {
      // The first three outputs share the centre's speed and smoothed position, so no fix is
      // dropped at the start.
      for (int i = 0; i < 3; ++i) {
        emitEstimate(speedResponse,
                     outputGpsWindow.getPoints().get(i),
                     smoothedLat,
                     smoothedLon);
      }

      outputsPrimed = true;
    }

    emitEstimate(speedResponse, outputGps, smoothedLat, smoothedLon);
  }

  private void emitEstimate(
    double speedResponse,
    GPS outputGps,
    double smoothedLat,
    double smoothedLon) {
    SmoothedGpsPoint response = new SmoothedGpsPoint();
    response.estimatedSpeed = speedResponse;
    response.smoothedLatitude = smoothedLat;
    response.smoothedLongitude = smoothedLon;
    response.timestamp = outputGps.timestamp;
    response.gps = outputGps;

    listener.onEstimate(response, true);
  }

  // ---------------------------------------------------------------------------------------------//
  //                                        static helpers                                        //
  // ---------------------------------------------------------------------------------------------//

  private static double medianNeighborSpeed(int i, List<GPS> gpsList) {
    List<Double> neighborSpeeds = new ArrayList<>();
    neighborSpeeds.add(speedBetween(i, i + 1, gpsList));
    neighborSpeeds.add(speedBetween(i - 1, i, gpsList));
    neighborSpeeds.add(speedBetween(i, i + 2, gpsList));
    neighborSpeeds.add(speedBetween(i - 2, i, gpsList));
    neighborSpeeds.add(speedBetween(i - 1, i + 1, gpsList));
    neighborSpeeds.add(speedBetween(i - 2, i + 1, gpsList));
    neighborSpeeds.add(speedBetween(i - 1, i + 2, gpsList));
    neighborSpeeds.add(speedBetween(i - 3, i, gpsList));
    neighborSpeeds.add(speedBetween(i, i + 3, gpsList));
    neighborSpeeds.add(speedBetween(i - 2, i + 2, gpsList));

    double maxNeighborSpeed = Collections.max(neighborSpeeds);
    // A single pair faster than 70 makes the whole estimate -1.
    if (maxNeighborSpeed > 70) {
      return -1;
    }

    return MedianFilter.median(neighborSpeeds);
  }

  private static double speedBetween(int i, int j, List<GPS> gpsList) {
    if (Math.min(i, j) < 0 || Math.max(i, j) >= gpsList.size()) {
      return 0.0;
    }

    GPS iGps = gpsList.get(i);
    GPS jGps = gpsList.get(j);

    // Null entries count as zero speed.
    if (iGps == null || jGps == null) {
      return 0.0;
    }

    double dist = GeoMath.haversineMeters(
      iGps.latitude,
      iGps.longitude,
      jGps.latitude,
      jGps.longitude);

    long deltaTime = Math.abs(jGps.timestamp - iGps.timestamp);
    double time = deltaTime / 1000.0; // converting to seconds

    // Two fixes with identical timestamps give -1 instead of dividing by zero.
    return time > 0 ? dist / time : -1;
  }

  // ---------------------------------------------------------------------------------------------//
  //                                         input checks                                         //
  // ---------------------------------------------------------------------------------------------//

  private boolean isUsable(GPS gps) {
    // Horizontal accuracy above 65 is rejected, the same limit SpeedEstimator uses.
    return gps.horizontalAccuracy <= 65 && !isTooSoon(gps, lastGps);
  }

  private static boolean isTooSoon(GPS gps, GPS lastGps) {
    // do not accept two samples within a half second
    return lastGps != null && (gps.timestamp - lastGps.timestamp) < 500;
  }
}
