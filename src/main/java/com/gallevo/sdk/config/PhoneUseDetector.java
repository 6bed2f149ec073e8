package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Detects phone use during a trip from the gyroscope values and the GPS speed, and reports it as
 * phone use events.
 */
public final class PhoneUseDetector extends BaseDetector {
  /**
   * One threshold per 10-minute period of the trip, indexed by period number; later periods use
   * 0.2067597.
   */
  private static double[] phoneUseThresholds = {
    0.5459491, 0.4730827, 0.416917, 0.380797, 0.3584156, 0.3030378, 0.2804689, 0.287893, 0.281131,
    0.2714341, 0.255854, 0.2269352, 0.2171674, 0.2248798, 0.2038208, 0.225576, 0.2220471
  };

  /** The number of samples in the short window used to calculate the standard deviation. */
  private int windowSize;
  /** The number of standard deviation samples in the long window that are averaged. */
  private int longWindowSize;

  /** Intersection windows with their motion statistics. */
  private List<TripWindow> tripWindows;

  /** Ring buffers to store x,y,z axis of gyroscope readings */
  private SlidingPointsWindow<Double> gyroXBuffer;

  private SlidingPointsWindow<Double> gyroYBuffer;
  private SlidingPointsWindow<Double> gyroZBuffer;

  /** Ring buffers to store the recent stdDevs for x,y,z axes. */
  private SlidingPointsWindow<Double> stdXBuffer;

  private SlidingPointsWindow<Double> stdYBuffer;
  private SlidingPointsWindow<Double> stdZBuffer;

  /** Windows that might contain phone use. */
  private List<GpsSegment> phoneUseWindows;

  /** The number of trip windows already checked for phone use. */
  private int classifiedWindows = 0;

  /** Searches for windows where the averaged gyroscope std devs of all axes exceed 0.2. */
  private WindowIntersector intersector;

  private List<OrientationSample> orientationSamples = null;

  public PhoneUseDetector(long tripStart, DataStore dataStore, BroadcastHelper sink, boolean prod) {
    super(dataStore, sink, tripStart, prod);
    GallevoLogger.log("PhoneUseDetector", "<init>", "Starting phoneuse detector");

    // Both window sizes are counted in samples, so at the accelerometer frequency they span about
    // 1 and 2 seconds.
    windowSize = SensorSettings.getAccelerometerFrequency() * 1;
    longWindowSize = SensorSettings.getAccelerometerFrequency() * 2;

    gyroXBuffer = new SlidingPointsWindow<>(windowSize, Double.class);
    gyroYBuffer = new SlidingPointsWindow<>(windowSize, Double.class);
    gyroZBuffer = new SlidingPointsWindow<>(windowSize, Double.class);

    stdXBuffer = new SlidingPointsWindow<>(longWindowSize, Double.class);
    stdYBuffer = new SlidingPointsWindow<>(longWindowSize, Double.class);
    stdZBuffer = new SlidingPointsWindow<>(longWindowSize, Double.class);

    intersector = new WindowIntersector();

    tripWindows = new ArrayList<>();
    phoneUseWindows = new ArrayList<>();
    orientationSamples = new ArrayList<>();
  }

  @Override
  public final synchronized void onMotion(Motion motion) {
    if (motion == null) {
      return;
    }

    // Samples whose roll, pitch and yaw are all exactly zero are skipped and never reach the
    // buffers.
    if (0.0 == motion.roll
        && 0.0 == motion.pitch
        && 0.0 == motion.yaw) { // No motion gyro values are 0.0,0.0,0.0
      return;
    }
    gyroXBuffer.add(motion.gyroscopeX);
    gyroYBuffer.add(motion.gyroscopeY);
    gyroZBuffer.add(motion.gyroscopeZ);

    // Check for a window of gyroscope readings for a time period
    if (gyroXBuffer.getPoints().size() >= windowSize) {
      double stdDevX = standardDeviation(gyroXBuffer.getPoints());
      double stdDevY = standardDeviation(gyroYBuffer.getPoints());
      double stdDevZ = standardDeviation(gyroZBuffer.getPoints());

      stdXBuffer.add(stdDevX);
      stdYBuffer.add(stdDevY);
      stdZBuffer.add(stdDevZ);

      // Wait until the long window of std devs is full.
      if (stdXBuffer.getPoints().size() < longWindowSize) {
        return;
      }
    } else {
      return;
    }

    // Average the std devs over the long window.
    double avgXStd = Stats.average(stdXBuffer.getPoints());
    double avgYStd = Stats.average(stdYBuffer.getPoints());
    double avgZStd = Stats.average(stdZBuffer.getPoints());

    intersector.xTracker.addSample(motion.timestamp, avgXStd);
    intersector.yTracker.addSample(motion.timestamp, avgYStd);
    intersector.zTracker.addSample(motion.timestamp, avgZStd);
    GpsSegment window =
        WindowIntersector.intersect(
            intersector.xTracker.getBestWindow(),
            intersector.yTracker.getBestWindow(),
            intersector.zTracker.getBestWindow());

    // The intersection window becomes the latest window only once it ended more than 15 seconds
    // ago.
    if (null != window && (motion.timestamp - window.endTimestamp) > 15000L) {
      intersector.lastWindow = window;
    }

    GpsSegment lastWindow = intersector.lastWindow;

    Quaternion quat =
        new Quaternion(
            motion.quaternionW,
            motion.quaternionX,
            motion.quaternionY,
            motion.quaternionZ);
    long ts = motion.timestamp;
    OrientationSample currSample = new OrientationSample();
    currSample.quaternion = quat;
    currSample.timestamp = ts;

    // Storing a trip window computes its stats from the orientation samples so far, then drops
    // them so the next window starts fresh.
    if (canStartTrip(lastWindow)) {
      TripWindow tWindow = new TripWindow();
      tWindow.window = lastWindow;
      tWindow.stats = computeStats(lastWindow);
      tripWindows.add(tWindow);

      // Clear orientation samples.
      orientationSamples.clear();
    }

    // Orientation collection starts only when all three averaged std devs exceed 0.2; after that
    // it continues until the samples are cleared.
    if (!orientationSamples.isEmpty()
        || (avgXStd > 0.2 && avgYStd > 0.2 && avgZStd > 0.2)) {
      Quaternion q = currSample.quaternion;
      // Skip orientations whose squared norm is below the minimum.
      if (!(q.w * q.w + q.x * q.x + q.y * q.y + q.z * q.z < Quaternion.EPSILON)) {
        orientationSamples.add(currSample);
      }
    }
  }

  private MotionStats computeStats(GpsSegment gpsSegment) {
    int relRotCount = 0;
    double[] stepRot = null;
    int stepRotCount = 0;
    double relAngleSum = 0.0;
    double relConsistencySum = 0.0;
    double stepAngleSum = 0.0;

    // Walks consecutive triples; fewer than three samples gives no iterations and all-zero stats.
    for (int i = 0; i < orientationSamples.size() - 2; i++) {
      OrientationSample o1 = orientationSamples.get(i);
      OrientationSample o2 = orientationSamples.get(i + 1);
      OrientationSample o3 = orientationSamples.get(i + 2);

      if (o1.timestamp < gpsSegment.startTimestamp || o1.timestamp > gpsSegment.endTimestamp) {
        continue;
      }
      if (o2.timestamp < gpsSegment.startTimestamp || o2.timestamp > gpsSegment.endTimestamp) {
        continue;
      }
      if (o3.timestamp < gpsSegment.startTimestamp || o3.timestamp > gpsSegment.endTimestamp) {
        continue;
      }

      final double[] r1 = relativeRotation(o1.quaternion, o2.quaternion);
      final double[] r2 = relativeRotation(o2.quaternion, o3.quaternion);
      relRotCount++;
      relAngleSum += r1[0];
      relConsistencySum += Math.abs(dotProduct(r1, r2));

      // Only rotations larger than 0.175 radians between samples count as steps for the step
      // angle.
      if (r1[0] > 0.175) {
        if (stepRot == null) {
          stepRot = r1;
          stepRotCount++;
        } else {
          stepAngleSum += Math.abs(dotProduct(stepRot, r1));
          stepRot = r1;
          stepRotCount++;
        }
      }
    }

    MotionStats stats = new MotionStats();
    stats.meanAngle = (relRotCount == 0) ? 0.0 : relAngleSum / relRotCount;
    stats.meanConsistency = (relRotCount == 0) ? 0.0 : relConsistencySum / relRotCount;
    stats.meanStepAngle = (stepRotCount == 0) ? 0.0 : stepAngleSum / stepRotCount;
    return stats;
  }

  private static double dotProduct(final double[] r1, final double[] r2) {
    // A rotation with zero angle has no defined axis, so its dot product counts as 0.
    if (r1[0] > 0.0 && r2[0] > 0.0) {
      return r1[1] * r2[1] + r1[2] * r2[2] + r1[3] * r2[3];
    } else {
      return 0.0;
    }
  }

  private static double[] relativeRotation(
      final Quaternion quat1, final Quaternion quat2) {
    final Quaternion q12 = Quaternion.multiply(quat2, quat1.inverse());
    // Angle is 2*acos(w): e.g. w = 0.5 gives 2.094 radians.
    double angle = 2 * Math.acos(q12.w);
    double d = Math.sin(angle / 2);
    return new double[] {angle, q12.x / d, q12.y / d, q12.z / d};
  }

  /**
   * Calculates the sample standard deviation from the sum and the sum of squares.
   *
   * @param list samples
   * @return std deviation of the samples, or -1 if there are too few
   */
  private double standardDeviation(LinkedList<Double> list) {
    // Uses sum of squares minus square of sum over n, divided by n-1; fewer samples than
    // windowSize give -1.
    if (list != null && list.size() >= windowSize) {
      double sum = 0.0, squares = 0.0;
      for (int i = 0; i < list.size(); i++) {
        squares += list.get(i) * list.get(i);
        sum += list.get(i);
      }
      return Math.sqrt((squares - sum * sum / list.size()) / (list.size() - 1));
    }

    return -1.0;
  }

  /**
   * Checks whether the intersection window is a new trip window.
   *
   * @param intersectWindow window to be checked
   * @return whether the window is valid and starts after the last trip window
   */
  private boolean canStartTrip(final GpsSegment intersectWindow) {
    // Intersection window could be of negative length, ensure that does not happen.
    if (intersectWindow == null
        || intersectWindow.endTimestamp < intersectWindow.startTimestamp) {
      return false;
    }

    // A window that starts before the last stored window ends overlaps it and is not stored again.
    if (!tripWindows.isEmpty()
        && tripWindows.get(tripWindows.size() - 1).window.endTimestamp
            > intersectWindow.startTimestamp) {
      // This is already part of the last window, no point processing it.
      return false;
    }
    return true;
  }

  /**
   * Closes the pending windows and emits phone use events if the trip qualifies.
   *
   * @param timestamp current time
   */
  @Override
  public final void onTick(long timestamp) {
    // Add any qualifying windows
    GpsSegment window =
        WindowIntersector.intersect(
            intersector.xTracker.getBestWindow(),
            intersector.yTracker.getBestWindow(),
            intersector.zTracker.getBestWindow());

    // Unlike onMotion, a tick takes the current intersection right away without the 15-second
    // wait.
    if (null != window) {
      // This is a qualifying intersection window. Mark this as the latest window.
      intersector.lastWindow = window;
    }

    GpsSegment lastWindow = intersector.lastWindow;
    if (canStartTrip(lastWindow)) {
      TripWindow tWindow = new TripWindow();
      tWindow.window = lastWindow;
      tWindow.stats = computeStats(lastWindow);
      tripWindows.add(tWindow);
    }

    // Orientation samples are dropped on every tick, so stats only cover samples since the last
    // tick or stored window.
    orientationSamples.clear();

    // sometime on a scheduled tick we haven't received any new gyro data points so we should not
    // error in those scenarios
    if (tripWindows == null || tripWindows.isEmpty()) {
      return;
    }

    boolean isPhoneUse = false;
    // tripCPM represents the fraction of the trip time that belongs to qualifying windows.
    double tripCPM;

    if (tripWindows == null || tripWindows.isEmpty()) {
      tripCPM = 0.0;
    } else {
      double tripDuration = 0.0;
      for (TripWindow tWindow : tripWindows) {
        tripDuration += tWindow.window.endTimestamp - tWindow.window.startTimestamp;
      }
      // Ratio of time in qualifying windows to trip time so far: e.g. 60 s of windows in a 300 s
      // trip gives 0.2.
      double tripTotalDuration = timestamp - tripStartTime;
      tripCPM = tripDuration / tripTotalDuration;

      if (tripTotalDuration < 0) {
        IllegalStateException failure =
            new IllegalStateException(
                "tripDuration negative." + " start:" + tripStartTime + " end:" + timestamp);
        ErrorReporter.noOp();
      } else {
        // Index of the 10 minute period of the trip.
        int tripPeriod = (int) Math.floor(tripTotalDuration / 600000.0);
        // Phone use is reported when the covered fraction is below the threshold for the trip's
        // current period.
        isPhoneUse =
            tripCPM
                < (tripPeriod < phoneUseThresholds.length
                    ? phoneUseThresholds[tripPeriod]
                    : 0.2067597);
      }
    }

    // Each qualifying tick checks the trip windows stored since the last check and emits their
    // segments once.
    if (isPhoneUse) {
      classifyTrips();
      for (GpsSegment segment : phoneUseWindows) {
        Event.EventBuilder builder =
            new Event.EventBuilder(
                EventType.PhoneUse, "sdk_phoneuse_v1", segment.startTimestamp, prod);
        builder.timestampEnd = segment.endTimestamp;
        emit(
            builder
                .setStartLocation(segment.startGps.latitude, segment.startGps.longitude)
                .setEndLocation(segment.endGps.latitude, segment.endGps.longitude)
                .build());
      }
      phoneUseWindows.clear();
    }
  }

  @Override
  public final void onGps(GPS sample) {
    // ignore the GPS sample. Nothing to do here
  }

  /**
   * Checks each trip window not checked before for phone use and collects the moving segments of
   * the qualifying windows.
   */
  private void classifyTrips() {
    // Number of samples in the averaging window.
    int samplingGap = 10;
    List<Double> prevRollDegreesList = new ArrayList<>();
    List<Double> prevPitchDegreesList = new ArrayList<>();
    for (int windowNumber = classifiedWindows; windowNumber < tripWindows.size(); windowNumber++) {
      TripWindow tWindow = tripWindows.get(windowNumber);
      final GpsSegment gpsSegment = tWindow.window;
      // get 2 seconds of data before the window begins.
      RecordIterator<Motion> motionIterator =
          new RecordIterator<>(
              dataStore,
              Motion.class,
              gpsSegment.startTimestamp - 2000L,
              gpsSegment.endTimestamp);
      prevRollDegreesList.clear();
      prevPitchDegreesList.clear();

      double currRollSum = 0.0, prevRollDegrees = 0.0, prevRollDegreesSum = 0.0;
      double currPitchSum = 0.0, prevPitchDegrees = 0.0, prevPitchDegreesSum = 0.0;
      double maxRollSum1sec = Double.NEGATIVE_INFINITY;
      double maxPitchSum1sec = Double.NEGATIVE_INFINITY;
      double minRollSum1sec = Double.POSITIVE_INFINITY;
      double minPitchSum1sec = Double.POSITIVE_INFINITY;
      // current motion data point index.
      int index = 0;

      while (motionIterator.hasNext()) {
        final Motion motion = motionIterator.nextRecord();
        final double currRollDegrees = motion.roll * 180 / Math.PI;
        final double currPitchDegrees = motion.pitch * 180 / Math.PI;
        currRollSum += accumulateAngle(currRollDegrees - prevRollDegrees, prevRollDegrees);
        currPitchSum += accumulateAngle(currPitchDegrees - prevPitchDegrees, prevPitchDegrees);
        prevRollDegreesList.add(currRollSum);
        prevPitchDegreesList.add(currPitchSum);
        // Until 10 samples are seen, the earlier sum stays 0, so the first rate is measured from
        // the start.
        if (index >= samplingGap) {
          prevRollDegreesSum = prevRollDegreesList.get(index - samplingGap);
          prevPitchDegreesSum = prevPitchDegreesList.get(index - samplingGap);
        }
        if (++index >= samplingGap) {
          double currRollSum1sec = (currRollSum - prevRollDegreesSum) / samplingGap;
          double currPitchSum1sec = (currPitchSum - prevPitchDegreesSum) / samplingGap;

          maxRollSum1sec = Math.max(maxRollSum1sec, currRollSum1sec);
          minRollSum1sec = Math.min(minRollSum1sec, currRollSum1sec);

          maxPitchSum1sec = Math.max(maxPitchSum1sec, currPitchSum1sec);
          minPitchSum1sec = Math.min(minPitchSum1sec, currPitchSum1sec);
        }
        prevPitchDegrees = currPitchDegrees;
        prevRollDegrees = currRollDegrees;
      }

      // Maximum range of the averaged roll and pitch
      double maxRange =
          Math.max((maxRollSum1sec - minRollSum1sec), (maxPitchSum1sec - minPitchSum1sec));

      MotionStats stats = tWindow.stats;
      // check for phone use.
      boolean meanConditions =
          !((stats.meanStepAngle >= 0.94)
              || (!(stats.meanConsistency < 0.69) && !(stats.meanAngle >= 0.1)));

      boolean excessiveMotion = hasExcessiveMotion(gpsSegment);
      // A window qualifies only with a roll or pitch range of at least 28.5 degrees, passing mean
      // conditions and no excessive motion.
      if (!(maxRange >= 28.5) || !meanConditions || excessiveMotion) {
        continue;
      }
      findMovingSegments(gpsSegment);
    }
    classifiedWindows = tripWindows.size();
  }

  /** Find segments within gpsSegment that have a raw speed above 5. */
  private void findMovingSegments(GpsSegment gpsSegment) {
    Iterator<GPS> iterator =
        dataStore.getGpsBetween(gpsSegment.startTimestamp, gpsSegment.endTimestamp).iterator();
    GpsSegment prevSegment = null, currentSegment = null;
    boolean firstWindow = true;
    while (iterator.hasNext()) {
      GPS gps = iterator.next();
      if (gps.rawSpeed > 5.0) {
        if (prevSegment == null && currentSegment == null) {
          // Start a new window.
          currentSegment = new GpsSegment();
          currentSegment.setStartGps(gps);

          // The first segment starts at the start of the gps window.
          currentSegment.startTimestamp = firstWindow ? gpsSegment.startTimestamp : gps.timestamp;
        } else if (currentSegment == null) {
          // A gap over 15 seconds closes the earlier segment and starts a new one at this fix.
          if (gps.timestamp - prevSegment.endTimestamp > 15000L) {
            addSegment(prevSegment);
            prevSegment = new GpsSegment();
            prevSegment.setStartGps(gps);
          }
          currentSegment = prevSegment;
          prevSegment = null;
        }
        currentSegment.setEndGps(gps);
      } else if (currentSegment == null && prevSegment != null) {
        if (gps.timestamp - prevSegment.endTimestamp > 15000L) {
          addSegment(prevSegment);
          prevSegment = null;
        }
      } else if (currentSegment != null) {
        prevSegment = currentSegment;
        currentSegment = null;
      }
      firstWindow = false;
    }

    if (null != currentSegment) {
      currentSegment.endTimestamp = gpsSegment.endTimestamp;
      prevSegment = currentSegment;
    }

    addSegment(prevSegment);
  }

  private void addSegment(GpsSegment segment) {
    if (segment == null) {
      // nothing to be done here.
      return;
    }

    // Only segments longer than 3 seconds become phone use windows.
    if (segment.endTimestamp - segment.startTimestamp > 3000L) {
      // Qualifying window found.
      phoneUseWindows.add(segment);
    }
  }

  /**
   * Analyze motion data of the window (starting 2 seconds before it) to check for excessive
   * motion. Returns, true if motion was excessive, false otherwise.
   *
   * @param gpsSegment window to be checked
   */
  private boolean hasExcessiveMotion(GpsSegment gpsSegment) {
    RecordIterator<Motion> motionIterator =
        new RecordIterator<>(
            dataStore,
            Motion.class,
            gpsSegment.startTimestamp - 2000L,
            gpsSegment.endTimestamp);

    // A window longer than 203 seconds with more than one page of motion data has excessive
    // motion.
    if (gpsSegment.endTimestamp - gpsSegment.startTimestamp > 203000L) {
      if ((motionIterator.page != null ? motionIterator.page.size() : 0) > 1) {
        return true;
      }
    }

    // A window with no motion data is treated as excessive motion, so it never qualifies.
    if (!motionIterator.hasNext()) {
      return true;
    }

    List<Double> xSamples = new ArrayList<>();
    List<Double> ySamples = new ArrayList<>();
    List<Double> zSamples = new ArrayList<>();

    // Check for excessive variance in all the three gyroscope axes.
    double sumOfSqX = 0.0;
    double sumOfX = 0.0;

    double sumOfSqY = 0.0;
    double sumOfY = 0.0;

    double sumOfSqZ = 0.0;
    double sumOfZ = 0.0;

    int size = 0;
    // size and the sums cover only the records inside the window, not the 2 seconds before it.
    while (motionIterator.hasNext()) {
      Motion motion = motionIterator.nextRecord();
      if (motion.timestamp >= gpsSegment.startTimestamp
          && motion.timestamp <= gpsSegment.endTimestamp) {
        // motion data points.
        size++;
        double currX = motion.gyroscopeX;
        double currY = motion.gyroscopeY;
        double currZ = motion.gyroscopeZ;

        xSamples.add(currX);
        ySamples.add(currY);
        zSamples.add(currZ);

        sumOfX += currX;
        sumOfY += currY;
        sumOfZ += currZ;

        sumOfSqX += currX * currX;
        sumOfSqY += currY * currY;
        sumOfSqZ += currZ * currZ;
      }
    }
    double varX = Math.sqrt((sumOfSqX - (sumOfX * sumOfX) / size) / (size - 1));
    double varY = Math.sqrt((sumOfSqY - (sumOfY * sumOfY) / size) / (size - 1));
    double varZ = Math.sqrt((sumOfSqZ - (sumOfZ * sumOfZ) / size) / (size - 1));
    // Excessive variance in any one of the axis is enough to consider this window as
    // non-qualifying
    if ((varX > 1.32) || (varY > 1.75) || (varZ > 1.36)) {
      return true;
    }

    double p90X = percentile90(xSamples);
    double p90Y = percentile90(ySamples);
    double p90Z = percentile90(zSamples);

    if (p90X > 1.85 || p90Y > 1.85 || p90Z > 1.85) {
      // Excessive 90th percentile found: the segment has excessive motion.
      return true;
    }

    return false;
  }

  /**
   * Returns the 90th percentile of the data, sorting the list in place.
   *
   * @param dataArray samples
   */
  private static double percentile90(List<Double> dataArray) {
    Collections.sort(dataArray);
    // Example: 10 samples give index 9, the largest; an empty list fails here.
    int index = (int) (Math.floor(((90 * dataArray.size()) / 100)));
    return dataArray.get(index);
  }

  /**
   * Phone use detector requires gyroscope and gps to run.
   *
   * @param sensors available sensors
   * @return whether both sensors are available
   */
  public static Boolean hasRequiredSensors(final DeviceSensors sensors) {
    return (sensors.isAvailable("gyroscope") && sensors.isAvailable("gps"));
  }

  /**
   * Brings the step into -180..180 before adding, so a jump from 179 to -179 degrees counts as +2.
   */
  private static double accumulateAngle(double diff, double angle) {
    if (diff < -180) {
      diff += 360;
    } else if (diff > 180) {
      diff -= 360;
    }

    return (angle) + (diff);
  }

  final class MotionStats {
    double meanAngle;
    double meanConsistency;
    double meanStepAngle;

    private MotionStats() {}
  }

  final class TripWindow {
    GpsSegment window;
    MotionStats stats;

    private TripWindow() {}
  }

  final class OrientationSample {
    Quaternion quaternion;
    long timestamp;

    private OrientationSample() {}
  }
}
