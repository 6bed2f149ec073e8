/*
 * Receives callbacks from the native trip processor and stores their results while a trip is
 * active: events, trail points and walking changes. Each callback first checks activeTrip.active
 * and only logs when no trip is active. Events are de-duplicated per detector by timestamp, tagged
 * with the detector's prod flag, and given an accident id when they are accidents. Accidents and
 * high-confidence near accidents also go to the trip's collision handler.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.TripTrail;
import com.gallevo.sdk.swig.CEvent;
import com.gallevo.sdk.swig.CTripProcessor;
import com.gallevo.sdk.swig.CTripTrailPoint;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class TripProcessorCallback extends CTripProcessor.Callback {
    DataStore tripStore;
    /**
     * Maps each detector id to the timestamp of its last saved event.
     */
    HashMap<String, Long> lastEventTimes = new HashMap<>();
    /**
     * Must be set before any callback arrives, because every callback reads activeTrip.active.
     */
    ActiveTrip activeTrip;

    TripProcessorCallback(DataStore tripStore) {
        this.tripStore = tripStore;
    }

    private static void logError(String msg) {
        GallevoLogger.log("JTripProcessorCallback", "maybeLogError", msg);
    }

    /**
     * Parses the event data as JSON, adds an accidentId built from the event timestamp and the
     * driver id, and rebuilds the event from a copy builder. If the data is not valid JSON, the
     * original event is returned unchanged.
     */
    private static Event appendAccidentId(Event targetEvent) {
        try {
            JSONObject data = new JSONObject(targetEvent.data);
            data.put("accidentId", EventUtils.buildAccidentId(targetEvent.timestamp, GallevoImpl2.getInstance().getAccountStore().getDriverId()));
            Event.EventBuilder builder = new Event.EventBuilder(targetEvent);
            builder.data = data.toString();
            return builder.build();
        } catch (JSONException unused) {
            GallevoLogger.log("JTripProcessorCallback", "appendAccidentIdToEvent", "Cannot add accidentId, error in event data json parsing");
            return targetEvent;
        }
    }

    @Override
    public final void saveEvent(CEvent cEvent) {
        if (!this.activeTrip.active) {
            logError("Event callback without any active trip");
        } else if (this.lastEventTimes == null || !this.lastEventTimes.containsKey(cEvent.getEventDetectorId()) || this.lastEventTimes.get(cEvent.getEventDetectorId()).longValue() < cEvent.getTimestamp()) {
            EventType eventType = EventUtils.toEventType(cEvent.getEventType());
            String detectorId = cEvent.getEventDetectorId();
            boolean isProd;
            // A detector missing from the active trip's map is logged and treated as non-prod.
            if (!this.activeTrip.detectorProdValues.containsKey(detectorId)) {
                ActiveTrip.logError("Cannot find prod value for the detector id: ".concat(String.valueOf(detectorId)));
                isProd = false;
            } else {
                isProd = this.activeTrip.detectorProdValues.get(detectorId).booleanValue();
            }
            Event.EventBuilder builder = new Event.EventBuilder(eventType, cEvent.getEventDetectorId(), cEvent.getTimestamp(), isProd);
            builder.data = cEvent.getData();
            builder.severity = cEvent.getSeverity().swigValue();
            Event.EventBuilder positioned = builder.setStartLocation(cEvent.getLatitudeStart(), cEvent.getLongitudeStart()).setEndLocation(cEvent.getLatitudeEnd(), cEvent.getLongitudeEnd());
            positioned.timestampEnd = cEvent.getTimestampEnd();
            Event event = positioned.build();
            // The accident id is added before saving, so the stored event and the one passed to
            // the collision handler both carry it.
            if (event.eventType == EventType.Accident) {
                event = appendAccidentId(event);
            }
            this.tripStore.save(event);
            // A later report of this detector at the same or an earlier time is a repeat.
            this.lastEventTimes.put(detectorId, cEvent.getTimestamp());
            // The store is marked dirty after every saved event.
            this.tripStore.setDirty(true);
            if (EventUtils.isHighConfidenceNearAccident(event) || event.eventType == EventType.Accident) {
                this.activeTrip.collisionEventHandler.handleEvent(event, this.activeTrip.tripId);
            }
        }
    }

    @Override
    public final void saveTripTrailPoint(CTripTrailPoint cTripTrailPoint) {
        if (!this.activeTrip.active) {
            logError("Trip trail callback without any active trip");
        } else {
            // Trail points are saved as they arrive, with no de-duplication.
            TripTrail trail = new TripTrail();
            trail.latitude = cTripTrailPoint.getLatitude();
            trail.longitude = cTripTrailPoint.getLongitude();
            trail.course = cTripTrailPoint.getCourse();
            trail.isSpeedLimitPoint = cTripTrailPoint.getSpeedLimitMark();
            trail.timestamp = cTripTrailPoint.getTimestamp();
            this.tripStore.save(trail);
        }
    }

    @Override
    public final void walkingDetected(long timestamp) {
        if (!this.activeTrip.active) {
            logError("Trip trail callback without any active trip");
        } else {
            // Only the active trip's walking flag changes.
            this.activeTrip.setWalking(true);
        }
    }

    @Override
    public final void walkingStopped(long timestamp) {
        if (!this.activeTrip.active) {
            logError("Trip trail callback without any active trip");
        } else {
            this.activeTrip.setWalking(false);
        }
    }
}
