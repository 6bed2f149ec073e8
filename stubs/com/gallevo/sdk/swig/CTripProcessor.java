package com.gallevo.sdk.swig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the native detector library's trip processor (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib). This plain stand-in has no detector, calculator or classifier of
 * its own (the SDK's Java detectors emit the events):
 * <ul>
 * <li>between {@link #startTrip()} and {@link #endTrip()} it hands its Callback one trip-trail
 * point per GPS fix; the first fix of a trip and then each fix at least 200 m of path after the
 * last marked one carry the speed-limit mark;</li>
 * <li>it reports the event detectors and the PGR distance calculator it has enabled;</li>
 * <li>it takes the motion, high-frequency GPS, transit data source and GIS data it is given and
 * keeps none of them: it emits no events and no walking changes, its trip summary counts no PGR
 * distance (fraction 0) and no trip is a transit trip.</li>
 * </ul>
 */
public class CTripProcessor {
    private static final double SPEED_LIMIT_MARK_SPACING_METERS = 200.0;
    private static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * SWIG director class the SDK subclasses (TripProcessorCallback) to receive the processor's
     * output.
     */
    public abstract static class Callback {

        public abstract void saveEvent(CEvent event);

        public abstract void saveTripTrailPoint(CTripTrailPoint point);

        public abstract void walkingDetected(long timestamp);

        public abstract void walkingStopped(long timestamp);
    }

    private final Callback callback;
    private final List<String> eventDetectorIds = new ArrayList<>();
    private boolean pgrDistanceCalculatorEnabled;
    private boolean tripActive;
    private CGps lastGps;
    private double metersSinceMark;

    public CTripProcessor(Callback callback) {
        this.callback = callback;
    }

    public void startTrip() {
        tripActive = true;
        lastGps = null;
        metersSinceMark = 0;
    }

    public void endTrip() {
        tripActive = false;
    }

    public void processGps(CGps gps) {
        if (!tripActive) {
            return;
        }
        boolean speedLimitMark = true;
        if (lastGps != null) {
            metersSinceMark += distanceMeters(lastGps, gps);
            speedLimitMark = metersSinceMark >= SPEED_LIMIT_MARK_SPACING_METERS;
        }
        if (speedLimitMark) {
            metersSinceMark = 0;
        }
        lastGps = gps;
        callback.saveTripTrailPoint(new CTripTrailPoint(gps.getLatitude(), gps.getLongitude(),
                gps.getCourse(), speedLimitMark, gps.getTimestamp()));
    }

    public void processMotion(CMotion motion) {
    }

    /**
     * The gps may be null.
     */
    public void processHighFreqGps(CGps gps) {
    }

    public void enableEventDetector(String detectorId) {
        if (!eventDetectorIds.contains(detectorId)) {
            eventDetectorIds.add(detectorId);
        }
    }

    public void disableAllEventDetectors() {
        eventDetectorIds.clear();
    }

    public void enablePgrDistanceCalculator() {
        pgrDistanceCalculatorEnabled = true;
    }

    public void disablePgrDistanceCalculator() {
        pgrDistanceCalculatorEnabled = false;
    }

    /**
     * The enabled event detectors in the order they were enabled, then the PGR distance calculator
     * when it is enabled.
     */
    public CStringList getEnabledComponentsList() {
        CStringList components = new CStringList();
        components.addAll(eventDetectorIds);
        if (pgrDistanceCalculatorEnabled) {
            components.add(cdetectorlib.getPgrDistanceCalculatorId());
        }
        return components;
    }

    public CTripSummary getTripSummary() {
        return new CTripSummary(0.0);
    }

    public void enableTransitDetector(CDataSource dataSource) {
    }

    public void disableTransitDetector() {
    }

    public void addTransitGisData(byte[] data) {
    }

    public void clearTransitGisData() {
    }

    public boolean isTransitTrip() {
        return false;
    }

    // Great-circle (haversine) distance between two fixes.
    private static double distanceMeters(CGps from, CGps to) {
        double dLat = Math.toRadians(to.getLatitude() - from.getLatitude());
        double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(from.getLatitude()))
                * Math.cos(Math.toRadians(to.getLatitude()))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(a));
    }
}
