package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's per-detector event data (SWIG wrapper; the library
 * is not in this tree, see cdetectorlib): a detector id and that detector's events of the trip.
 */
public class CEventData {
    private String detectorId = "";
    private CEventList events = new CEventList();

    public CEventData() {
    }

    public void setDetectorId(String detectorId) {
        this.detectorId = detectorId;
    }

    public String getDetectorId() {
        return detectorId;
    }

    public void setEvents(CEventList events) {
        this.events = events;
    }

    public CEventList getEvents() {
        return events;
    }
}
