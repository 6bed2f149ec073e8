package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects hard braking from GPS speed slopes, then confirms it with peak XY acceleration and
 * gyroscope RMS. GPS time is split into 30 s segments, and each segment is evaluated once a later
 * point passes the end of the following window.
 */
public final class HardBrakeDetector extends BaseDetector {
    /**
     * Size of the window used for deciding and creating events (in milliseconds).
     */
    private static final long EVENT_WINDOW_LENGTH_MS = 30 * 1000;

    /**
     * The minimum number of GPS data points in the window required for us to evaluate if an
     * event has happened.
     */
    private static final int GPS_DATA_POINT_COUNT_THRESHOLD = 10;

    /**
     * The timestamp at window start.
     */
    private long windowStart = -1;

    /**
     * The timestamp at window end.
     */
    private long windowEnd = -1;

    /**
     * The timestamp at segment start.
     */
    private long segmentStart = -1;

    /**
     * The timestamp at segment end.
     */
    private long segmentEnd = -1;

    /**
     * The number of accepted GPS data points since the last evaluated segment.
     */
    private int gpsCountInWindow = 0;

    /**
     * Whether the segment and window bounds have been set from the first accepted GPS point.
     */
    private boolean initialized = false;

    /**
     * History of motion data points, used for the gyroscope RMS.
     */
    private SlidingTimeWindow<Motion> motionHistory;

    /**
     * Speed change samples computed from medians of consecutive GPS speeds.
     */
    private SlidingTimeWindow<JerkSample> jerkHistory;

    /**
     * The last five accepted GPS data points.
     */
    private SlidingPointsWindow<GPS> gpsWindow;

    /**
     * The last six motion data points, averaged into acceleration samples.
     */
    private SlidingPointsWindow<Motion> motionWindow;

    /**
     * Averaged XY acceleration samples, used for peak detection.
     */
    private SlidingTimeWindow<AccelSample> accelHistory;

    /**
     * Combined speed slope samples computed from five GPS points.
     */
    private SlidingTimeWindow<GpsJerkSample> gpsJerkHistory;

    private GPS lastGps;

    /**
     * Timestamps of the events reported, so a range evaluated again reports none of them twice.
     */
    private Set<Long> reportedTimestamps = new HashSet<>();

    /**
     * Combined speed slope at the middle point of a five-point GPS window.
     */
    static class GpsJerkSample implements Timestamped {
        long timestamp;
        GPS gps;
        double jerkValue;

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * The largest acceleration within a rising-then-falling slope interval.
     */
    static final class PeakSample implements Timestamped {
        long timestamp;
        double accelAtPeak;

        @Override
        public final long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * These are computed from AccelSamples and used to detect peaks.
     */
    static final class SlopeSample implements Timestamped {
        long timestamp;
        double slope;

        @Override
        public final long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Speed change per second between medians of consecutive GPS speeds.
     */
    static class JerkSample implements Timestamped {
        long timestamp;
        double jerk;

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Stores the computed accelerometer magnitude at a given timestamp. The accelerometer magnitude
     * in turn is calculated as the average of the 6 past X Y accelerometer data points (i.e. of
     * 6 most recent X Y samples from accelerometer.
     */
    static class AccelSample implements Timestamped {
        long timestamp;
        double accelMagnitude;

        @Override
        public long getTimestamp() {
            return timestamp;
        }
    }

    public HardBrakeDetector(DataStore dataSource, BroadcastHelper broadcastHelper, long startTime, boolean prod) {
        super(dataSource, broadcastHelper, startTime, prod);
        motionWindow = new SlidingPointsWindow<>(6, Motion.class);
        motionHistory = new SlidingTimeWindow<>(90, Motion.class);
        jerkHistory = new SlidingTimeWindow<>(90, JerkSample.class);
        gpsWindow = new SlidingPointsWindow<>(5, GPS.class);
        gpsCountInWindow = 0;
        accelHistory = new SlidingTimeWindow<>(90, AccelSample.class);
        gpsJerkHistory = new SlidingTimeWindow<>(90, GpsJerkSample.class);
        lastGps = null;
    }

    /**
     * Every motion point adds one averaged sample to accelHistory, so accelHistory grows in step
     * with motionHistory.
     */
    @Override
    public void onMotion(Motion motion) {
        if (motion == null) {
            return;
        }

        motionWindow.add(motion);
        motionHistory.add(motion);

        accelHistory.add(getAccelSample(motionWindow.getPoints()));
    }

    private AccelSample getAccelSample(List<Motion> samples) {
        if (samples == null || samples.size() == 0) {
            // An empty input yields a sample at timestamp 0. onMotion adds to motionWindow first,
            // so it never passes an empty list.
            return new AccelSample();
        }

        double sum = 0.0;
        for (Motion sample : samples) {
            sum += sample.accelerationXYMagnitude();
        }

        AccelSample accelSample = new AccelSample();
        long startTimestamp = samples.get(0).timestamp;
        // The average is stamped with the oldest point in the six-point buffer, not the newest.
        accelSample.timestamp = startTimestamp;
        accelSample.accelMagnitude = sum / samples.size();
        return accelSample;
    }

    /**
     * Averages the slopes of three consecutive accel sample pairs and keeps the slope samples
     * lying within 7 seconds of the event timestamp.
     */
    private List<SlopeSample> computeSlopeSamples(long startTimestamp, long endTimestamp,
                                              long eventTimestamp) {
        List<AccelSample> accelSamples = accelHistory.getInRange(startTimestamp, endTimestamp);
        List<SlopeSample> slopeSamples = new ArrayList<>();
        // Needs at least four accel samples. Each slope is the mean of three consecutive pair
        // slopes, stamped at the second sample.
        for (int i = 0; i < accelSamples.size() - 3; i++) {
            double slope1 = accelerationSlope(accelSamples.get(i), accelSamples.get(i + 1));
            double slope2 = accelerationSlope(accelSamples.get(i + 1), accelSamples.get(i + 2));
            double slope3 = accelerationSlope(accelSamples.get(i + 2), accelSamples.get(i + 3));
            double averageSlope = (slope1 + slope2 + slope3) / 3.0;

            SlopeSample slopeSample = new SlopeSample();
            long timestamp = accelSamples.get(i + 1).timestamp;
            slopeSample.timestamp = timestamp;
            slopeSample.slope = averageSlope;
            // The range is built 8 s either side of the event and trimmed to 7 s here.
            if (timestamp < eventTimestamp - 7000L ||
                timestamp > eventTimestamp + 7000L) {
                continue;
            }
            slopeSamples.add(slopeSample);
        }
        return slopeSamples;
    }

    private static double accelerationSlope(AccelSample sample1, AccelSample sample2) {
        // Milliseconds to seconds.
        double deltaT = (sample2.timestamp - sample1.timestamp) / 1000.0;
        // Two samples with equal timestamps give a slope of 0 rather than a division by zero.
        if (deltaT == 0.0) {
            return 0.0;
        }

        double deltaAccel = sample2.accelMagnitude - sample1.accelMagnitude;
        return deltaAccel / deltaT;
    }

    @Override
    public void onGps(GPS gps) {
        if (gps == null) {
            return;
        }
        // Accept accurate points more than 500 ms after the previous one, with a valid speed.
        boolean gpsIsOk = gps.horizontalAccuracy <= 30.0 &&
                          (lastGps == null || gps.timestamp - lastGps.timestamp > 500) &&
                          gps.rawSpeed >= 0.0;
        // Accepted points are always more than 500 ms apart, so the time differences used as
        // divisors below are never zero.
        if (!gpsIsOk) {
            return;
        }
        // For a first point at t = 0: the segment is 0 to 30000 ms and the window is 30000 to
        // 60000 ms.
        if (!initialized) {
            segmentStart = gps.timestamp;
            segmentEnd = segmentStart + EVENT_WINDOW_LENGTH_MS;
            windowStart = segmentEnd;
            windowEnd = windowStart + EVENT_WINDOW_LENGTH_MS;
            initialized = true;
        }

        // The count is reset only when the segment was evaluated; otherwise points keep
        // accumulating toward the 10-point threshold.
        if (gps.timestamp > windowEnd) {
            if (gpsCountInWindow >= GPS_DATA_POINT_COUNT_THRESHOLD) {
                evaluateWindow(segmentStart, segmentEnd);
                gpsCountInWindow = 0;
            }
            // The window becomes the new segment. For example, 0 to 30000 ms becomes 30000 to
            // 60000 ms, and the new window is 60000 to 90000 ms.
            segmentStart = windowStart;
            segmentEnd = windowEnd;
            windowStart = segmentEnd;
            windowEnd = windowStart + EVENT_WINDOW_LENGTH_MS;
        }

        gpsWindow.add(gps);
        gpsCountInWindow++;
        lastGps = gps;

        // Compute jerk.
        if (gpsWindow.getPoints().size() >= 4) {
            List<GPS> gpsArray = gpsWindow.getPoints();

            GPS gps1 = gpsArray.get(0);
            GPS gps2 = gpsArray.get(1);
            GPS gps3 = gpsArray.get(2);
            GPS gps4 = gpsArray.get(3);

            double earlierMedianSpeed = medianSpeed(gps1, gps2, gps3);
            double timeScaleSeconds = (gps3.timestamp - gps2.timestamp) / 1000.0;
            double laterMedianSpeed = medianSpeed(gps2, gps3, gps4);

            double jerk = (laterMedianSpeed - earlierMedianSpeed) / timeScaleSeconds;
            JerkSample jerkSample = new JerkSample();
            jerkSample.timestamp = gps2.timestamp;
            jerkSample.jerk = jerk;
            jerkHistory.add(jerkSample);
        }

        if (gpsWindow.getPoints().size() < 5) {
            return;
        }
        List<GPS> gpsArray = gpsWindow.getPoints();
        GPS p1 = gpsArray.get(0);
        GPS p2 = gpsArray.get(1);
        GPS p3 = gpsArray.get(2);
        GPS p4 = gpsArray.get(3);
        GPS p5 = gpsArray.get(4);

        // Speed slopes from the middle point p3 toward each neighbour, in m/s per second.
        double slope13MpS = (p3.rawSpeed - p1.rawSpeed) / ((p3.timestamp - p1.timestamp) / 1000.0);
        double slope23MpS = (p3.rawSpeed - p2.rawSpeed) / ((p3.timestamp - p2.timestamp) / 1000.0);
        double slope34MpS = (p4.rawSpeed - p3.rawSpeed) / ((p4.timestamp - p3.timestamp) / 1000.0);
        double slope35MpS = (p5.rawSpeed - p3.rawSpeed) / ((p5.timestamp - p3.timestamp) / 1000.0);
        double leftDistMeters = GeoMath.haversineMeters(p1.latitude, p1.longitude, p3.latitude, p3.longitude);
        double rightDistMeters = GeoMath.haversineMeters(p5.latitude, p5.longitude, p3.latitude, p3.longitude);

        // Distance-derived speeds right and left of p3. Their difference over half the five-point
        // span gives a second slope estimate.
        double rightSpeed = rightDistMeters / ((p5.timestamp - p3.timestamp) / 1000.0);
        double leftSpeed = leftDistMeters / ((p3.timestamp - p1.timestamp) / 1000.0);
        double distanceSlope = ((rightSpeed - leftSpeed) * 2) / ((p5.timestamp - p1.timestamp) / 1000.0);

        // There are nine values: the outer slopes are counted twice and the distance slope three
        // times. After sorting, the mean of the middle three (indices 3 to 5) is a trimmed mean
        // that drops the three lowest and three highest.
        final double[] jerk = new double[]{slope13MpS, slope13MpS, slope23MpS, slope34MpS, slope35MpS, slope35MpS,
                                           distanceSlope, distanceSlope, distanceSlope};
        Arrays.sort(jerk);
        double jerkVal = (jerk[3] + jerk[4] + jerk[5]) / 3.0;

        GpsJerkSample gpsJerkSample = new GpsJerkSample();
        gpsJerkSample.timestamp = p3.timestamp;
        gpsJerkSample.gps = p3;
        gpsJerkSample.jerkValue = jerkVal;
        gpsJerkHistory.add(gpsJerkSample);
    }

    private static double medianSpeed(GPS gps1, GPS gps2, GPS gps3) {
        return MedianFilter.median(Arrays.asList(new Double[]{gps1.rawSpeed, gps2.rawSpeed, gps3.rawSpeed}));
    }

    @Override
    public void onTick(long timestamp) {
        // A tick evaluates the segment and the current window, so points whose segment has not
        // been evaluated yet are still checked.
        evaluateWindow(segmentStart, segmentEnd);
        evaluateWindow(windowStart, windowEnd);
    }

    public static Boolean isAvailable(DeviceSensors sensors) {
        return sensors.isAvailable("accelerometer") &&
                sensors.isAvailable("gps");
    }

    private void evaluateWindow(long minTime, long maxTime) {
        GpsJerkSample gpsJerkSample = minGpsJerkSample(minTime, maxTime);
        JerkSample jerkSample = minJerkSample(minTime, maxTime);
        // Both a GPS jerk sample and a speed-change sample must exist in the range, or nothing is
        // evaluated.
        if (gpsJerkSample == null || jerkSample == null) {
            return;
        }
        double gpsJerk = gpsJerkSample.jerkValue;
        double deltaGpsVelocity = jerkSample.jerk;
        if (!isHardBrake(gpsJerk, deltaGpsVelocity)) {
            return;
        }

        long beaconTimestamp = gpsJerkSample.timestamp;

        double accelAtEvent = peakAccelAt(beaconTimestamp);
        double gyroRMSValue = gyroRms(minTime, maxTime);

        double brakeConfidence = impactScore(gpsJerk, deltaGpsVelocity, accelAtEvent, gyroRMSValue);
        // Lower scores mean harder braking. The absolute score is reported as magnitude_mps2.
        if (brakeConfidence <= -3.6 && reportedTimestamps.add(gpsJerkSample.timestamp)) {
            reportEvent(gpsJerkSample, brakeConfidence);
        }
    }

    private void reportEvent(GpsJerkSample gpsJerkSample, double brakeConfidence) {
        JSONObject dataJson = new JSONObject();
        try {
            dataJson.put("magnitude_mps2", Math.abs(brakeConfidence));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Event.EventBuilder builder =
                new Event.EventBuilder(EventType.HardBrake, "sdk_hard_brake_v1", gpsJerkSample.timestamp, prod);
        builder.data = dataJson.toString();
        GPS beacon = gpsJerkSample.gps;
        Event event = builder.setStartLocation(beacon.latitude, beacon.longitude).
                setEndLocation(beacon.latitude, beacon.longitude).
                build();
        emit(event);
    }

    private double peakAccelAt(long timestamp) {
        List<SlopeSample> slopeSamples = computeSlopeSamples(timestamp - 8000L,
                                                          timestamp + 8000L,
                                                          timestamp);
        List<AccelSample> accelSamples = accelHistory.getInRange(timestamp - 7000L,
                                                             timestamp + 7000L);
        List<PeakSample> peaks = findPeaks(slopeSamples, accelSamples);
        double accelAtEvent = 0.0;
        double closestDistance = -1;
        for (int i = 0; i < peaks.size(); i++) {
            // Chooses the peak closest to the timestamp; on a tie the later peak wins. With no
            // peaks the result is 0.0.
            double distance = Math.abs(peaks.get(i).timestamp - timestamp);
            if (i == 0 || distance <= closestDistance) {
                closestDistance = distance;
                accelAtEvent =  peaks.get(i).accelAtPeak;
            }
        }
        return accelAtEvent;
    }

    private double gyroRms(long startTime, long endTime) {
        List<Motion> motionPeriod = motionHistory.getInRange(startTime, endTime);
        // Fewer than 10 motion points give an RMS of 0.0. The result is the largest per-axis RMS.
        if (motionPeriod.isEmpty() || motionPeriod.size() < 10) {
            return 0.0;
        }
        int count = 0;
        double squareX = 0.0;
        double squareY = 0.0;
        double squareZ = 0.0;
        for (Motion motionSample : motionPeriod) {
            squareX += motionSample.gyroscopeX * motionSample.gyroscopeX;
            squareY += motionSample.gyroscopeY * motionSample.gyroscopeY;
            squareZ += motionSample.gyroscopeZ * motionSample.gyroscopeZ;
            count++;
        }

        double rmsX = Math.sqrt(squareX / count);
        double rmsY = Math.sqrt(squareY / count);
        double rmsZ = Math.sqrt(squareZ / count);
        return Math.max(Math.max(rmsX, rmsY), rmsZ);
    }

    private JerkSample minJerkSample(long startTime, long endTime) {
        List<JerkSample> jerkSamples = jerkHistory.getInRange(startTime, endTime);
        double min = -1;
        JerkSample minSample = null;
        for (int i = 0; i < jerkSamples.size(); i++) {
            // Keeps the smallest jerk (the strongest deceleration); on a tie the later sample
            // wins. Returns null when the range is empty.
            if (i == 0 || min >= jerkSamples.get(i).jerk) {
                min = jerkSamples.get(i).jerk;
                minSample = jerkSamples.get(i);
            }
        }
        return minSample;
    }


    private GpsJerkSample minGpsJerkSample(long startTime, long endTime) {
        List<GpsJerkSample> gpsJerkSamples = gpsJerkHistory.getInRange(startTime, endTime);
        double min = -1;
        GpsJerkSample minSample = null;
        for (int i = 0; i < gpsJerkSamples.size(); i++) {
            // Also keeps the smallest value, the most negative combined slope. Returns null when
            // the range is empty.
            if (i == 0 || min >= gpsJerkSamples.get(i).jerkValue) {
                min = gpsJerkSamples.get(i).jerkValue;
                minSample = gpsJerkSamples.get(i);
            }
        }
        return minSample;
    }

    private static List<PeakSample> findPeaks(List<SlopeSample> slopeSamples, List<AccelSample> accelSamples) {
        // Local struct to retain slope sample interval start.
        class PeakSampleStart {
            long timestamp;
            PeakSample peak;

            public boolean isEmpty() {
                return timestamp == -1;
            }

            public void clear() {
                this.timestamp = -1;
            }

            PeakSampleStart() {
                timestamp = -1;
            }
        }

        List<PeakSample> peakSamples = new ArrayList<>();
        boolean peakStarted = false;
        PeakSampleStart peakSampleStart = new PeakSampleStart();
        // Slope and accel samples are paired by list index, and the loop stops at the shorter
        // list.
        int minSize = Math.min(slopeSamples.size(), accelSamples.size());
        for (int i = 0; i < minSize; i++) {
            double slopeValue = slopeSamples.get(i).slope;
            // Detect positive slope indicating start of peak.
            if (slopeValue > 0.75 && peakSampleStart.isEmpty()) {
                peakSampleStart.timestamp = slopeSamples.get(i).timestamp;
                peakSampleStart.peak = new PeakSample();
                peakSampleStart.peak.timestamp = accelSamples.get(i).timestamp;
                peakSampleStart.peak.accelAtPeak = accelSamples.get(i).accelMagnitude;
            } else if (!peakSampleStart.isEmpty()) {
                if (peakSampleStart.peak.accelAtPeak <= accelSamples.get(i).accelMagnitude) {
                    peakSampleStart.peak.timestamp = accelSamples.get(i).timestamp;
                    peakSampleStart.peak.accelAtPeak = accelSamples.get(i).accelMagnitude;
                }
                if (slopeValue < -0.1) {
                    peakStarted = true;
                } else if (peakStarted && slopeValue > -0.1) {
                    // Detect type one period (positive followed by negative).
                    peakSamples.add(peakSampleStart.peak);
                    peakSampleStart.clear();
                    peakStarted = false;
                }
            }
        }
        return peakSamples;
    }

    /**
     * Weighted score of GPS jerk, speed change, peak acceleration and gyroscope RMS; lower values
     * indicate a harder brake.
     */
    private static double impactScore(final double gpsJerk, final double deltaGpsSpeed, final double accelAtEvent, final double gyroRMS) {
        // The weights combine the four inputs into one score. Higher acceleration lowers the
        // score, and higher gyroscope RMS raises it.
        return gpsJerk * 0.4895 +
                                 deltaGpsSpeed * 0.2891 +
                                 accelAtEvent * -0.5841 +
                                 gyroRMS * 1.29 +
                                 -0.9336;
    }

    /**
     * Linear pre-check on the GPS jerk and the GPS speed change.
     *
     * @param gpsJerk The combined GPS speed slope.
     * @param gpsDeltaSpeed The speed change between medians of consecutive GPS speeds.
     * @return True if the combination indicates braking.
      */
    private static boolean isHardBrake(final double gpsJerk, final double gpsDeltaSpeed) {
        final double brakeConfidence = gpsJerk * 0.7325 +
                                       gpsDeltaSpeed * 0.7527 +
                                       -0.3811;
        // Only pairs scoring at most -1.5 go on to the more expensive accelerometer and gyroscope
        // checks.
        return brakeConfidence <= -1.5;
   }
}
