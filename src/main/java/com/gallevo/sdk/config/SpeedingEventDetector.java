package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects speeding events.
 */
public final class SpeedingEventDetector extends BaseDetector {

    /**
     * Object to hold Speeding event attributes
     */
    static final class SpeedingState {
        /**
         * -1 marks unset times; isValid needs both positive.
         */
        public long startTime = -1, endTime = -1;
        public LinkedList<Double> speeds;
        public SmoothedGpsPoint startPoint, endPoint;

        private SpeedingState() {
            speeds = new LinkedList<>();
        }

        /**
         * An event needs both times, both end points and at least one speed sample.
         */
        public final boolean isValid() {
            return this.startTime > 0 && this.endTime > 0 && this.startPoint != null &&
                    this.endPoint != null && !this.speeds.isEmpty();
        }
    }

    private SpeedingState currentState;

    public SpeedingEventDetector(DataStore dataStore, BroadcastHelper broadcastHelper,
                                 long tripStartTime, boolean prod) {
        super(dataStore, broadcastHelper, tripStartTime, prod);
    }

    @Override
    public final void processUpTo(long timeUpto) {
        // Points come from lastTimestamp up to timeUpto and are smoothed before checking.
        ArrayList<GPS> gpsData = dataStore.getGpsBetween(lastTimestamp, timeUpto);
        List<SmoothedGpsPoint> smoothedPoints = new SpeedEstimator(gpsData).computeSmoothedPoints();
        if (smoothedPoints.isEmpty()) {
            return;
        }
        // Lets run speeding detector using the smooth param
        for (int index = 1; index < smoothedPoints.size(); index++) {
            checkSpeedPair(smoothedPoints.get(index), smoothedPoints.get(index - 1));
        }
        final SmoothedGpsPoint lastSmoothedPoint = smoothedPoints.get(smoothedPoints.size() - 1);
        // A lone point is paired with itself, a zero gap, so it is checked without ending the
        // event; a later point was already checked in the loop.
        if (smoothedPoints.size() == 1) {
            checkSpeedPair(lastSmoothedPoint, lastSmoothedPoint);
        }
        // Any ongoing event is closed at the last point so it is emitted now.
        if (currentState != null) {
            // End the ongoing speeding event at the last processed point
            currentState.endTime = lastSmoothedPoint.timestamp;
            currentState.endPoint = lastSmoothedPoint;
        }
        flushState();
    }

    private void checkSpeedPair(SmoothedGpsPoint smoothedPoint, SmoothedGpsPoint prevSmoothedPoint) {
        // A gap over 60000 ms ends any ongoing event at the earlier point.
        if (smoothedPoint.timestamp - prevSmoothedPoint.timestamp > 60000) {
            // Our gap in gps is more than 1 min. Lets call it a day for this region
            if (currentState != null) {
                currentState.endTime = prevSmoothedPoint.timestamp;
                currentState.endPoint = prevSmoothedPoint;
            }

            flushState();
            return;
        }
        // if speeding update speed state
        boolean isSpeeding = smoothedPoint.estimatedSpeed > 33.52083333333333;

        if (isSpeeding) {
            if (currentState == null) {
                // Speeding just started. create fresh state for speeding.
                currentState = new SpeedingState();
                // The start time is the earlier point's time, while the start location is the
                // later point.
                currentState.startTime = prevSmoothedPoint.timestamp;
                currentState.endTime = -1;
                currentState.startPoint = smoothedPoint;
            }
            // Speeding is ongoing for current element, record the gps speed
            currentState.speeds.add(smoothedPoint.estimatedSpeed);
            return;
        }

        // Current pair not speeding.
        if (currentState != null) {
            // previously speeding, event stopped, perform aggregation
            currentState.endTime = prevSmoothedPoint.timestamp;
            // The end time is the earlier point's time, but the end location is the first
            // non-speeding point.
            currentState.endPoint = smoothedPoint;
            // we have a speeding state, process it.
            flushState();
        }
    }

    private void flushState() {
        // An invalid state is kept, so a later point can complete it.
        if (currentState != null && currentState.isValid()) {
            emitSpeedingEvent();
            currentState = null;
        }
    }


    private void emitSpeedingEvent() {
        if (currentState == null) {
            return;
        }

        // Events of 15000 ms or less are discarded; the state is still cleared in flushState.
        final long eventDuration = currentState.endTime - currentState.startTime;
        if (eventDuration <= 15000L) {
            return;
        }
        // Speeding event statistics
        final Double averageSpeed = Stats.average(currentState.speeds);
        // The speeds list is non-empty here because isValid checked it.
        final Double maxSpeed = Collections.max(currentState.speeds);
        // Construct data JSON, speeds converted from m/s to mph
        JSONObject data = new JSONObject();
        try {
            // m/s times about 2.237 gives mph, e.g. 35 m/s is about 78.3 mph.
            data.put("user_speed_mph", averageSpeed * 2.237414543194531);
            data.put("max_user_speed_mph", maxSpeed * 2.237414543194531);
            // The reported limit is always the fixed 75 mph, not fetched speed-limit data.
            data.put("speed_limit_mph", 75.0);
        } catch (JSONException e) {
            ErrorReporter.noOp();
        }

        Event.EventBuilder builder =
                new Event.EventBuilder(EventType.OverSpeeding, "sdk_speeding_v1",
                        currentState.startTime, prod);
        builder.timestampEnd = currentState.endTime;
        Event.EventBuilder locatedBuilder = builder
                        .setStartLocation(currentState.startPoint.smoothedLatitude,
                                currentState.startPoint.smoothedLongitude)
                        .setEndLocation(currentState.endPoint.smoothedLatitude,
                                currentState.endPoint.smoothedLongitude);
        locatedBuilder.data = data.toString();
        Event speedingEvent = locatedBuilder.build();
        emit(speedingEvent);
    }

    @Override
    public final void onGps(GPS data) {
        // Speeding detection is based on smooth no need to process this
    }

    @Override
    public final void onMotion(Motion data) {
        // Speeding does not depend on Motion
    }

}
