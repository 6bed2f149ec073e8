package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's event (SWIG wrapper; the library is not in this
 * tree, see cdetectorlib). The SDK fills one through the setters (EventConverter) and reads the
 * processor's through the getters (TripProcessorCallback). A new event has empty strings, type
 * Unknown and severity NOT_AVAILABLE.
 */
public class CEvent {
    private long timestamp;
    private long timestampEnd;
    private String data = "";
    private String eventDetectorId = "";
    private CEventType eventType = CEventType.Unknown;
    private double latitudeStart;
    private double longitudeStart;
    private double latitudeEnd;
    private double longitudeEnd;
    private CEventSeverity severity = CEventSeverity.NOT_AVAILABLE;

    public CEvent() {
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestampEnd(long timestampEnd) {
        this.timestampEnd = timestampEnd;
    }

    public long getTimestampEnd() {
        return timestampEnd;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public void setEventDetectorId(String eventDetectorId) {
        this.eventDetectorId = eventDetectorId;
    }

    public String getEventDetectorId() {
        return eventDetectorId;
    }

    public void setEventType(CEventType eventType) {
        this.eventType = eventType;
    }

    public CEventType getEventType() {
        return eventType;
    }

    public void setLatitudeStart(double latitudeStart) {
        this.latitudeStart = latitudeStart;
    }

    public double getLatitudeStart() {
        return latitudeStart;
    }

    public void setLongitudeStart(double longitudeStart) {
        this.longitudeStart = longitudeStart;
    }

    public double getLongitudeStart() {
        return longitudeStart;
    }

    public void setLatitudeEnd(double latitudeEnd) {
        this.latitudeEnd = latitudeEnd;
    }

    public double getLatitudeEnd() {
        return latitudeEnd;
    }

    public void setLongitudeEnd(double longitudeEnd) {
        this.longitudeEnd = longitudeEnd;
    }

    public double getLongitudeEnd() {
        return longitudeEnd;
    }

    public void setSeverity(CEventSeverity severity) {
        this.severity = severity;
    }

    public CEventSeverity getSeverity() {
        return severity;
    }
}
