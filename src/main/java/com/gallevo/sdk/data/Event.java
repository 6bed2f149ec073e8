package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.EventType;

/**
 * A driving event found by a detector. The timestamp is the start of the event.
 */
public class Event extends DataPoint {
    private static final String LOG_TAG = "Event";

    /**
     * Type of the event
     */
    public EventType eventType;

    /**
     * ID of the detector that found the event
     */
    public String eventDetectorId;

    /**
     * End of the event
     */
    public long timestampEnd;

    /**
     * Location where the event started
     */
    public double latitudeStart;
    public double longitudeStart;

    /**
     * Location where the event ended
     */
    public double latitudeEnd;
    public double longitudeEnd;

    /**
     * Severity, as the value of the native event severity
     */
    public int severity;

    /**
     * Detector-specific details as a JSON string
     */
    public String data;

    /**
     * Whether the detector runs in production; other events are kept for evaluation only
     */
    public boolean prod;

    /** default constructor */
    @Keep
    public Event() {
    }

    @Override
    public int uploadSizeBytes() {
        // 2 * 8 (timestamps) + 4 * 8 (locations) + 4 (eventType) + 4 (severity) + 1 (prod) + 32
        // (detector id) + 128 (data) = 217.
        return 217;
    }

    /**
     * Size of an accident event, whose data carries the accident details.
     */
    public int uploadSizeBytesForAccident() {
        // As uploadSizeBytes, with 1024 bytes for the data: 57 + 32 + 1024 = 1113.
        return 1113;
    }

    /**
     * Type, detector, start time and prod are fixed when the builder is made; locations, end time,
     * severity and data may change until build().
     */
    public static class EventBuilder {
        private final EventType eventType;
        private final String eventDetectorId;
        private final long timestamp;
        private final boolean prod;
        private double latitudeStart;
        private double longitudeStart;
        private double latitudeEnd;
        private double longitudeEnd;

        /**
         * These are public, so callers set them directly instead of through setters.
         */
        public long timestampEnd;
        public int severity;
        public String data;

        /**
         * The end time starts as the start time, since a hard brake or an accident is a moment,
         * not a span; the end location is set with setEndLocation.
         */
        public EventBuilder(EventType eventType, String eventDetectorId, long timestamp,
                            boolean prod) {
            this.eventType = eventType;
            this.eventDetectorId = eventDetectorId;
            this.timestamp = timestamp;
            this.timestampEnd = timestamp;
            this.prod = prod;
        }

        /**
         * Starts from a copy of every field of the event.
         */
        public EventBuilder(Event event) {
            // Delegating resets timestampEnd to the start time, so it is copied again below.
            this(event.eventType, event.eventDetectorId, event.timestamp, event.prod);
            this.latitudeStart = event.latitudeStart;
            this.longitudeStart = event.longitudeStart;
            this.latitudeEnd = event.latitudeEnd;
            this.longitudeEnd = event.longitudeEnd;
            this.timestampEnd = event.timestampEnd;
            this.severity = event.severity;
            this.data = event.data;
        }

        /**
         * Coordinates that are never set stay 0.
         */
        public EventBuilder setStartLocation(double latitude, double longitude) {
            this.latitudeStart = latitude;
            this.longitudeStart = longitude;
            return this;
        }

        public EventBuilder setEndLocation(double latitude, double longitude) {
            this.latitudeEnd = latitude;
            this.longitudeEnd = longitude;
            return this;
        }

        /**
         * Each call returns a new Event, so later changes to the builder do not reach events
         * already built.
         */
        public Event build() {
            Event event = new Event();
            event.eventType = eventType;
            event.eventDetectorId = eventDetectorId;
            event.timestamp = timestamp;
            event.timestampEnd = timestampEnd;
            event.latitudeStart = latitudeStart;
            event.longitudeStart = longitudeStart;
            event.latitudeEnd = latitudeEnd;
            event.longitudeEnd = longitudeEnd;
            event.severity = severity;
            event.data = data;
            event.prod = prod;
            return event;
        }
    }
}
