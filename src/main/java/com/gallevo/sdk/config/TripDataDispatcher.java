/*
 * Routes one trip's sensor samples to an optional tracker, a list of detectors and the active trip
 * session. The constructor decides once whether motion processing is on. It also picks the tap
 * handler from the detectors. GPS always reaches the tracker, the detectors and the session.
 * Motion is passed on only when detection is enabled, and taps only when a tap detector exists.
 * High-frequency GPS flushes the pending accelerometer batch before the fix goes to the trip
 * processor.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;
import com.gallevo.sdk.swig.CStringList;
import com.gallevo.sdk.swig.cdetectorlib;

import java.util.List;

public final class TripDataDispatcher extends SensorDataProcessor {

    @NonNull
    private final ActiveTrip session;

    @Nullable
    private final TripTracker tracker;
    private final List<BaseDetector> listeners;

    /**
     * Fixed by the constructor; when false, handleMotion drops every sample.
     */
    boolean detectionEnabled = false;

    private PhoneScreenTapDetector tapHandler = null;

    public TripDataDispatcher(
            final @Nullable TripTracker tracker,
            final @NonNull ActiveTrip session,
            final @NonNull List<BaseDetector> listeners
    ) {
        this.tracker = tracker;
        this.session = session;
        this.listeners = listeners;

        // This local shadows the field. The scan result is copied to the field afterwards and may
        // then be forced to true by the listener check.
        boolean detectionEnabled = false;
        if (session.active) {
            String bicyclingDetectorId = cdetectorlib.getBicyclingDetectorId();
            String walkingDetectorId = cdetectorlib.getWalkingDetectorId();
            CStringList enabledComponentsList = session.getEnabledComponentsList();
            for (int componentIdx = 0; componentIdx < enabledComponentsList.size(); componentIdx++) {
                final String componentId = enabledComponentsList.get(componentIdx);
                // A component is skipped only when every condition holds. It is not the bicycling,
                // walking or distance-calculator id, allowAllDetectors is false, and EventUtils
                // reports it as a speeding detector. The first component that is not skipped turns
                // detection on and ends the scan. Example: a list holding only such a speeding
                // detector leaves detection off, but setting allowAllDetectors turns it on.
                if (!componentId.equals(bicyclingDetectorId)
                        && !componentId.equals(walkingDetectorId)
                        && !componentId.equals(cdetectorlib.getPgrDistanceCalculatorId())
                        && !session.allowAllDetectors
                        && EventUtils.isSpeedingDetector(componentId)) {
                    continue;
                }
                detectionEnabled = true;
                break;
            }
        } else {
            ActiveTrip.log("Trip not started, cannot determine");
        }

        this.detectionEnabled = detectionEnabled;

        // Any listener at all forces detection on, even when the session was not active.
        if (!listeners.isEmpty()) {
            this.detectionEnabled = true;
            for (int i = 0; i < this.listeners.size(); i++) {
                // Only the first PhoneScreenTapDetector found is kept; any later ones get no taps
                // through handleTap.
                if (this.listeners.get(i) instanceof PhoneScreenTapDetector) {
                    this.tapHandler = (PhoneScreenTapDetector) this.listeners.get(i);
                    break;
                }
            }
        }
    }

    @Override
    public final void handleGps(GPS gps) {
        // The tracker is optional; when it is absent the detectors and the session still receive
        // the point.
        if (this.tracker != null) {
            this.tracker.addGpsPoint(gps);
        }
        for (int listenerIdx = 0; listenerIdx < this.listeners.size(); listenerIdx++) {
            this.listeners.get(listenerIdx).onGps(gps);
        }

        this.session.processGps(gps);
    }

    @Override
    public final void handleMotion(Motion motion) {
        if (!this.detectionEnabled) {
            return;
        }

        for (int listenerIdx = 0; listenerIdx < this.listeners.size(); ++listenerIdx) {
            this.listeners.get(listenerIdx).onMotion(motion);
        }

        this.session.processMotion(motion);
    }

    @Override
    public final void handleTap(PhoneScreenTap tap) {
        if (this.tapHandler == null) {
            return;
        }
        this.tapHandler.onPhoneScreenTap(tap);
    }

    @Override
    public final void handleHighFreqGps(HighFreqGps gps) {
        // High-frequency fixes are dropped outright when no trip is active, with nothing
        // forwarded.
        if (!this.session.active) {
            ActiveTrip.log("Cannot process high frequency gps, no active trip");
            return;
        }

        SensorForwarder forwarder = this.session.sensorForwarder;
        // A null fix is passed on as a null location, not rejected.
        GpsLocation location = gps == null ? null : new GpsLocation(gps);
        // Flushing first sends the accelerometer samples batched so far ahead of this fix.
        forwarder.flush();
        forwarder.tripProcessor.processHighFreqGps(location);
    }

    final boolean hasTapHandler() {
        return this.tapHandler != null;
    }
}
