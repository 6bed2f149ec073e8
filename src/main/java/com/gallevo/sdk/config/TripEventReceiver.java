/*
 * Dispatches broadcast intents to the TripManager by comparing the intent action. GPS, motion and
 * recognized-activity payloads reset the Clock and are forwarded to the manager. An accident event
 * finds its trip, schedules an accident upload and then a general upload. A high-confidence near
 * accident only records a debug timestamp. The drive-detection action updates the manager's mode.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TripEventReceiver extends FilteredReceiver {
    TripManager tripManager;

    public TripEventReceiver(TripManager tripManager) {
        this.tripManager = tripManager;
    }

    @Override
    public final void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.gallevo.sdk.GPS")) {
            GPS data = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            // A missing GPS or motion payload is ignored entirely, and the Clock is not reset.
            if (data != null) {
                Clock.reset();
                this.tripManager.onGpsUpdate(data);
            }
        } else if (action.equals("com.gallevo.sdk.Motion")) {
            Motion data = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            if (data != null) {
                Clock.reset();
                this.tripManager.onMotionUpdate(data);
            }
        } else if (action.equals("com.gallevo.sdk.RecognizedActivity")) {
            // Unlike GPS and motion, the activity is forwarded and the Clock reset even when the
            // payload is null.
            RecognizedActivity data = intent
                    .getParcelableExtra("DATA_POINT_EXTRA_KEY");

            Clock.reset();
            this.tripManager.processRecognizedActivity(data);
        } else if (action.equals(EventManager.getEventIntentAction(EventType.Accident))) {
            Event event = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            // -1 is the default used when the extra is missing, so an event without a trip start
            // timestamp is ignored.
            long tripStartTimestamp = intent.getLongExtra(
                    "EventTripStartTimestamp", -1L);
            if (event != null && tripStartTimestamp != -1L) {
                // Mock collisions return before any timestamp is stored or any upload is
                // scheduled.
                if (EventUtils.isMockCollision(event)) {
                    GallevoLogger.log("TripManager", "processAccident", "Not real accident");
                    return;
                }
                GallevoLogger.log("TripManager", "processAccident", "Accident occured at %d",
                        event.timestamp);
                // One timestamp is read and used both as the stored debug timestamp and as the
                // time passed to the upload task.
                long timestamp = Clock.getTimestamp();
                GallevoSharedPreferences.getInstance(tripManager.appContext)
                        .setDebugTimestamp(timestamp);
                Trip trip = null;
                TripTracker tracker = tripManager.tripTracker;
                // The in-memory tracker is preferred when its trip started at exactly the given
                // timestamp. Otherwise the data store is queried with that timestamp as both
                // bounds and a limit of 1, and the result is used only if exactly one trip comes
                // back.
                if (tracker != null && tracker.trip.timestamp == tripStartTimestamp) {
                    trip = tracker.trip;
                } else {
                    List<Trip> trips = tripManager.dataStore.getTrips(tripStartTimestamp,
                            tripStartTimestamp, 1);
                    if (trips.size() == 1) {
                        trip = trips.get(0);
                    }
                }
                if (trip == null) {
                    GallevoLogger.log("TripManager", "processAccident", "Trip for accident not found");
                    return;
                }
                Context appContext = tripManager.appContext;
                ScheduledExecutorService executor = tripManager.executor;
                // The task runs with zero delay, but only while the executor is not shut down and
                // creation returned a task.
                if (!executor.isShutdown()) {
                    AccidentUploadTask task = AccidentUploadTask.create(appContext,
                            DataStore.getInstance(), trip, timestamp);
                    if (task != null) {
                        executor.schedule(task, 0L, TimeUnit.SECONDS);
                    }
                }
                // The general upload is requested even when no accident task was scheduled.
                UploadScheduler.scheduleUpload(appContext, executor);
            }
        } else if (action.equals(EventManager.getEventIntentAction(EventType.NearAccident))) {
            Event event = intent.getParcelableExtra("DATA_POINT_EXTRA_KEY");
            long tripStartTimestamp = intent.getLongExtra(
                    "EventTripStartTimestamp", -1L);
            if (event != null && tripStartTimestamp != -1L) {
                GallevoSharedPreferences prefs =
                        GallevoSharedPreferences.getInstance(this.tripManager.appContext);
                // Near accidents upload nothing here; only high-confidence ones store the debug
                // timestamp, and the rest are dropped.
                if (EventUtils.isHighConfidenceNearAccident(event)) {
                    GallevoLogger.log("TripManager", "processNearAccident",
                            "Uploading on high impulse near accident occured at %d", event.timestamp);
                    prefs.setDebugTimestamp(Clock.getTimestamp());
                }
            }
        } else if (action.equals("com.gallevo.sdk.DriveDetectionMode")) {
            // A missing extra yields null, which is passed to the manager as is.
            GallevoDriveDetectionMode detectionMode =
                    (GallevoDriveDetectionMode) intent.getSerializableExtra(
                            "DRIVE_DETECTION_MODE_EXTRA_KEY");
            this.tripManager.setDetectionMode(detectionMode);
        }
    }
}
