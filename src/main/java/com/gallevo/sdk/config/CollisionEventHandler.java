/*
 * Keeps sliding windows of raw accelerometer, motion and barometer samples and reacts to a
 * detected event in two steps. First it persists every buffered sample whose time lies within ten
 * seconds either side of the event. Then it broadcasts the event, as a full accident report or
 * through the near-accident path. The windows are filled from outside the class, so this handler
 * only reads them when an event arrives.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventSeverity;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CollisionEventHandler {
    /**
     * Package-private so the motion listener in CollisionMotionManager can add samples straight
     * into these windows.
     */
    SlidingTimeWindow<AccidentRawAccelerometer> rawAccelerometerBuffer =
            new SlidingTimeWindow<>(150, AccidentRawAccelerometer.class);
    SlidingTimeWindow<AccidentMotion> motionBuffer =
            new SlidingTimeWindow<>(150, AccidentMotion.class);
    SlidingTimeWindow<Barometer> barometerBuffer =
            new SlidingTimeWindow<>(150, Barometer.class);
    private DataStore store;
    private Context appContext;
    /**
     * 10 seconds is 10000 ms, applied on both sides of the event, so the saved span is 20 seconds
     * wide.
     */
    private static final long accidentWindowMillis = TimeUnit.SECONDS.toMillis(10L);

    public CollisionEventHandler(DataStore store, Context appContext) {
        this.store = store;
        this.appContext = appContext;
    }

    private void saveAccidentData(long accidentTimestamp) {
        GallevoLogger.log("CollisionEventHandler", "saveDataOnAccident", "Saving accident data");

        // Example: an event at 50000 ms gives the range 40000 to 60000 ms, and that same range is
        // used for all three sensor windows.
        final long windowStart = accidentTimestamp - accidentWindowMillis;
        final long windowEnd = accidentTimestamp + accidentWindowMillis;

        final List<AccidentRawAccelerometer> rawAccelerometers = rawAccelerometerBuffer
                .collectInRange(windowStart, windowEnd);
        for (final AccidentRawAccelerometer rawAccelerometer : rawAccelerometers) {
            store.save(rawAccelerometer);
        }

        final List<AccidentMotion> motions = motionBuffer
                .collectInRange(windowStart, windowEnd);
        for (final AccidentMotion motion : motions) {
            store.save(motion);
        }

        final List<Barometer> pressures = barometerBuffer.collectInRange(windowStart,
                windowEnd);
        for (final Barometer pressure : pressures) {
            store.save(pressure);
        }

        // Marks the store dirty only after all three sensor streams are saved.
        store.setDirty(true);
    }

    /**
     * Sensor data is saved for every event, whatever its type, and always before anything is
     * broadcast. Only an Accident whose prod flag is set produces an accident broadcast. Every
     * other event goes to the near-accident broadcaster, including an Accident with prod false.
     */
    public final void handleEvent(Event event, long tripStartTimestamp) {
        saveAccidentData(event.timestamp);

        if (event.eventType == EventType.Accident && event.prod) {
            AccidentInfo accidentInfo = buildAccidentInfo(event, tripStartTimestamp);
            Broadcaster.broadcastAccident(appContext, accidentInfo);
        } else {
            NearAccidentBroadcaster.broadcastNearAccident(event, tripStartTimestamp, appContext);
        }
    }

    /**
     * The drive id is the trip start timestamp written as a decimal string, so a start of 12345
     * gives "12345". Session and tracking ids come from shared preferences, not from the event.
     * The native severity code is turned into a CEventSeverity and then into a confidence value.
     */
    @VisibleForTesting
    private AccidentInfo buildAccidentInfo(Event event, long tripStartTimestamp) {
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(appContext);

        AccidentInfo accidentInfo = new AccidentInfo();
        accidentInfo.driveId = Long.valueOf(tripStartTimestamp).toString();
        accidentInfo.location = new LocationPoint(event.latitudeStart, event.longitudeStart);
        accidentInfo.timestampMillis = event.timestamp;
        accidentInfo.sessionId = prefs.getSessionId();
        accidentInfo.trackingId = prefs.getTrackingId();
        accidentInfo.confidence = EventUtils.toConfidence(CEventSeverity.swigToEnum(event.severity));
        accidentInfo.accidentId = EventUtils.getAccidentId(event);

        return accidentInfo;
    }
}
