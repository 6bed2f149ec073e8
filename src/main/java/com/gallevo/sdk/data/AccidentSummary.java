package com.gallevo.sdk.data;

import com.gallevo.sdk.config.DataPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The trip in which an accident happened with its events up to the accident, uploaded right
 * away. The timestamp is the time of the accident.
 */
public class AccidentSummary extends DataPoint {
    private static final String LOG_TAG = "AccidentSummary";

    /**
     * The trip in which the accident happened.
     */
    public Trip trip;

    /**
     * Events from the trip start to the accident.
     */
    public List<Event> events;

    /**
     * Stays fixed however many events the list holds.
     */
    @Override
    public int uploadSizeBytes() {
        // A fixed estimate as for TripSummary: 150 * 1024 = 153600 bytes.
        return 150 * 1024;
    }

    @Override
    public Map<String, Object> asMapForUpload() {
        // trip and events are objects, which the reflective map skips, so both are put by hand;
        // both must be set before upload.
        Map<String, Object> map = super.asMapForUpload();
        // A null trip throws here rather than uploading without it.
        map.put("trip", trip.asMapForUpload());

        // An empty events list still puts an empty list under "events"; a null list throws.
        List<Map<String, Object>> eventsMapList = new ArrayList<>();
        for (Event event : events) {
            // Events keep their list order.
            eventsMapList.add(event.asMapForUpload());
        }
        map.put("events", eventsMapList);
        return map;
    }
}
