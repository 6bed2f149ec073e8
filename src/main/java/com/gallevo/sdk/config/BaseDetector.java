package com.gallevo.sdk.config;

import android.content.Intent;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;

/**
 * Base of the Java event detectors. They are handed the trip's GPS and motion points in time order
 * and ticked now and then; what they find goes out through emit, which saves the event and
 * announces it on the SDK's broadcast bus.
 */
public abstract class BaseDetector {
    private static final String LOG_TAG = "BaseDetector";

    protected final DataStore dataStore;

    /**
     * The bus the events are announced on; null for detectors that only save their events.
     */
    private final BroadcastHelper sink;

    protected final long tripStartTime;

    /**
     * Whether the events are production events (Event.prod).
     */
    protected final boolean prod;

    /**
     * The time up to which the data has been processed; it starts at the trip start.
     */
    protected long lastTimestamp;

    protected BaseDetector(DataStore dataStore, BroadcastHelper sink, long startTime,
                           boolean prod) {
        this.dataStore = dataStore;
        this.sink = sink;
        this.tripStartTime = startTime;
        this.prod = prod;
        // The first tick processes from the trip start.
        this.lastTimestamp = startTime;
    }

    public abstract void onGps(GPS gps);

    public abstract void onMotion(Motion motion);

    /**
     * By default a tick processes the data from lastTimestamp up to the tick, then moves
     * lastTimestamp on to it.
     */
    public void onTick(long timestamp) {
        // processUpTo runs before lastTimestamp moves, so it still sees the previous bound as the
        // start of its range.
        processUpTo(timestamp);
        lastTimestamp = timestamp;
    }

    /**
     * Processes the data between lastTimestamp and the timestamp; detectors fed point by point
     * have nothing to do here.
     */
    public void processUpTo(long timestamp) {
    }

    /**
     * Saves the event and sends it under its type's action, with the trip start in
     * "EventTripStartTimestamp", as TripEventReceiver reads it.
     */
    protected final void emit(Event event) {
        GallevoLogger.log(LOG_TAG, "emit", "%s event at %d from %s", event.eventType,
                event.timestamp, event.eventDetectorId);
        dataStore.save(event);
        // save only holds the event in memory until a flush. Marking the store dirty posts a
        // flush, so the event reaches the database soon.
        dataStore.setDirty(true);
        if (sink != null) {
            Intent intent = new Intent(EventManager.getEventIntentAction(event.eventType));
            // The extras are read under these keys, so renaming one breaks the receivers.
            intent.putExtra("DATA_POINT_EXTRA_KEY", event);
            intent.putExtra("EventTripStartTimestamp", tripStartTime);
            sink.sendBroadcast(intent);
        }
    }
}
