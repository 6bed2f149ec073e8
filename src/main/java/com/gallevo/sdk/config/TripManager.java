package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import com.google.android.gms.location.LocationRequest;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.RecognizedActivity;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Runs trip detection for one tracking session: owns the TripStateMachine, feeds it the sensor data
 * the SDK's bus delivers, and carries out what its states ask for, from location and motion
 * updates to starting, resuming and saving drives. When detection ends, GallevoImpl2 drops it.
 */
public final class TripManager {
    private static final String LOG_TAG = "TripManager";

    final Context appContext;
    final DataStore dataStore;
    final ScheduledExecutorService executor;
    /**
     * The running drive, null outside a drive.
     */
    TripTracker tripTracker;

    private final GallevoSharedPreferences settings;
    private final TripStateMachine stateMachine;
    private final TripEventReceiver eventReceiver;
    // The trip processor serves the tentative trip of MAYBE_IN_DRIVE and then each drive.
    private final ActiveTrip activeTrip;
    private TripStartReason startReason = TripStartReason.Auto;
    // When the in-vehicle activity that started this detection was recognized.
    public long vehicleActivityTimestamp;

    private LocationUpdateManager locationManager;
    private LocationUpdateManager highFreqLocationManager;
    private MotionManager sensorRecorder;

    private EventManager eventManager;
    private TripDataDispatcher dispatcher;
    private TransitGisManager transitGisManager;
    private ActiveDriveHolder activeDriveHolder;

    // The stored copy of an interrupted drive, kept until it is resumed or saved.
    private PartialTrip partialTrip;
    // Fixes from before a drive started, handed to it once it has.
    private List<GPS> replayPoints;

    public TripManager(Context context, GallevoDriveDetectionMode driveDetectionMode,
                       DataStore dataStore, SystemStateMonitor systemStateMonitor,
                       ScheduledExecutorService executor) {
        // The application context is kept so this manager does not hold on to the caller's
        // context.
        this.appContext = context.getApplicationContext();
        this.dataStore = dataStore;
        this.executor = executor;
        this.settings = systemStateMonitor.settings;
        this.activeTrip = ActiveTrip.create(dataStore, executor, appContext);
        // The detection states read this, so it is set before the state machine is built. A later
        // TripManager replaces it.
        TripDetectorHolder.detector = activeTrip;
        this.stateMachine = new TripStateMachine(driveDetectionMode, this, executor,
                SdkConfigSerializer.getTripStartDetectionMode(settings.getSdkConfig().tripDetection),
                activeTrip, appContext);

        eventReceiver = new TripEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gallevo.sdk.GPS");
        filter.addAction("com.gallevo.sdk.Motion");
        filter.addAction("com.gallevo.sdk.RecognizedActivity");
        filter.addAction(EventManager.getEventIntentAction(EventType.Accident));
        filter.addAction(EventManager.getEventIntentAction(EventType.NearAccident));
        filter.addAction("com.gallevo.sdk.DriveDetectionMode");
        // The receiver is registered last, once the state machine exists, so no broadcast reaches
        // a half-built manager.
        eventReceiver.register(BroadcastHelper.getInstance(appContext), filter);
    }

    /**
     * Starts detection in the given state. A PARTIAL_TRIP start resumes the last interrupted drive
     * when it is recent enough, and otherwise saves it as it was left.
     */
    public final void resumePartialTrip(DetectionState state, String trackingId,
                                        ActivityHistory history) {
        // This is set before the machine starts, because a tentative trip it starts reads
        // startReason.
        startReason = history.startReason;
        // This is the same lock onGpsUpdate holds, so no fix is judged between start and the
        // switch to the resumed state.
        synchronized (stateMachine) {
            stateMachine.start(state, trackingId, history);
            if (state != DetectionState.PARTIAL_TRIP) {
                return;
            }
            partialTrip = PartialTripFixer.getLastValidPartialTrip(dataStore, Clock.getTimestamp());
            // A stale partial trip stays in partialTrip, so the END path's stopAndSaveActiveDrive
            // saves it as it was left.
            if (partialTrip == null || !PartialTripFixer.isRecent(partialTrip)) {
                stateMachine.switchUserState(DetectionState.END, null);
            } else if (partialTrip.tripStartReason == TripStartReason.Manual) {
                // A manual drive resumes as manual with its stored tracking id, passing null when
                // that id is empty.
                stateMachine.switchUserState(DetectionState.MANUAL_DRIVE,
                        TripUtil.emptyToNull(partialTrip.trackingId));
            } else {
                stateMachine.switchUserState(DetectionState.IN_DRIVE, null);
            }
        }
    }

    public final void startManualDrive(String trackingId) {
        stateMachine.startManualDrive(trackingId);
    }

    public final void stopManualDrive() {
        stateMachine.stopManualDrive();
    }

    /**
     * Ends detection once the machine has reached END; stopping it again does no harm.
     */
    public final void stop() {
        stateMachine.stop();
        // Unregistering stops the bus from delivering data to a stopped machine.
        eventReceiver.unregister(BroadcastHelper.getInstance(appContext));
    }

    /**
     * Tears detection down from any state, saving a running drive.
     */
    public final void destroy() {
        stateMachine.teardown();
        eventReceiver.unregister(BroadcastHelper.getInstance(appContext));
    }

    public final void setDetectionMode(GallevoDriveDetectionMode mode) {
        stateMachine.onDriveDetectionModeChanged(mode);
    }

    /**
     * The drive, or else the tentative trip, gets the fix before the state machine judges it.
     * Under the machine's lock, which a drive's end on the background looper holds too.
     */
    public final void onGpsUpdate(GPS gps) {
        synchronized (stateMachine) {
            TripDataDispatcher currentDispatcher = dispatcher;
            if (currentDispatcher != null) {
                currentDispatcher.handleGps(gps);
                ActiveDriveHolder holder = activeDriveHolder;
                TripTracker tracker = tripTracker;
                // The holder's snapshot is refreshed after every fix, so readers of the current
                // trip see the latest position.
                if (holder != null && tracker != null) {
                    holder.activeDrive = tracker.createActiveDriveInfo();
                }
            } else {
                activeTrip.processGps(gps);
            }
            // The machine judges the fix only after the drive or tentative trip has taken it.
            stateMachine.processLocation(gps);
        }
    }

    public final void onMotionUpdate(Motion motion) {
        TripDataDispatcher currentDispatcher = dispatcher;
        if (currentDispatcher != null) {
            // Motion is routed the same way as GPS, but without the machine's lock.
            currentDispatcher.handleMotion(motion);
        } else {
            activeTrip.processMotion(motion);
        }
        stateMachine.processMotion(motion);
    }

    public final void processRecognizedActivity(RecognizedActivity activity) {
        stateMachine.processRecognizedActivity(activity);
    }

    public final void startLocationUpdates() {
        // The manager is created lazily and kept, so repeated starts reuse it.
        if (locationManager == null) {
            locationManager = MotionManagerFactory.createLocationManager(appContext, dataStore,
                    new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
        }
        locationManager.start();
        // High frequency fixes are kept for the post-trip analysis only when the config asks.
        if (highFreqLocationManager == null
                && settings.getSdkConfig().misc.enableHighFreqGpsAndroid == Boolean.TRUE) {
            highFreqLocationManager = MotionManagerFactory.createHighFreqLocationManager(
                    appContext, dataStore,
                    new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY));
        }
        // Once created, it keeps being started even if the config later turns the setting off,
        // until releaseLocationUpdates drops it.
        if (highFreqLocationManager != null) {
            highFreqLocationManager.start();
        }
    }

    public final void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.stop();
        }
        if (highFreqLocationManager != null) {
            highFreqLocationManager.stop();
        }
    }

    /**
     * Stops the updates and drops the managers, so a later start builds new ones.
     */
    public final void releaseLocationUpdates() {
        stopLocationUpdates();
        locationManager = null;
        highFreqLocationManager = null;
    }

    public final void startSensorRecorder() {
        if (sensorRecorder == null) {
            sensorRecorder = MotionManagerFactory.createMotionManager(appContext, dataStore);
        }
        sensorRecorder.start();
    }

    public final void stopSensorRecorder() {
        if (sensorRecorder != null) {
            sensorRecorder.stop();
        }
    }

    /**
     * Keeps fixes from before the drive started, oldest first, for finishReplay; null drops the
     * kept fixes.
     */
    public final void replayGpsPoints(@Nullable List<GPS> points) {
        if (points == null) {
            replayPoints = null;
            return;
        }
        // The list is copied, so the caller's list is not reordered by the sort.
        replayPoints = new ArrayList<>(points);
        // Collections.sort is stable, so fixes with equal timestamps keep the order they were
        // given in.
        Collections.sort(replayPoints, new Comparator<GPS>() {
            @Override
            public int compare(GPS lhs, GPS rhs) {
                return Long.compare(lhs.timestamp, rhs.timestamp);
            }
        });
    }

    /**
     * Hands the kept fixes from the drive's start on to the running drive, then drops them all.
     */
    public final void finishReplay() {
        List<GPS> points = replayPoints;
        // The fixes are cleared before any check, so they are handed on at most once and are
        // dropped when no drive runs.
        replayPoints = null;
        TripDataDispatcher currentDispatcher = dispatcher;
        if (points == null || currentDispatcher == null) {
            return;
        }
        long tripStart = tripTracker.trip.timestamp;
        for (GPS gps : points) {
            // Fixes older than the trip start are skipped. For example, with a start at 1000,
            // fixes at 900, 1000 and 1100 hand on only 1000 and 1100.
            if (gps.timestamp >= tripStart) {
                currentDispatcher.handleGps(gps);
            }
        }
    }

    /**
     * Starts the tentative trip of MAYBE_IN_DRIVE in the trip processor, which then judges its
     * validity, displacement and walking.
     */
    public final void startTripForMaybeInDrive(long timestamp) {
        activeTrip.startTrip(timestamp, startReason, null, true, true, false);
    }

    public final void stopTripForMaybeInDrive(long timestamp, String reason) {
        activeTrip.endTrip(timestamp, null, TripUtil.parseTripEndReason(reason));
    }

    /**
     * Starts a drive at startTimestamp, or now when it is null, and keeps a partial copy of it so
     * the drive can be resumed should the process end before it does.
     */
    public final void startNewActiveDrive(@Nullable String trackingId, @Nullable Long startTimestamp,
                                          TripStartReason reason) {
        // A null start timestamp means the drive starts now.
        long start = startTimestamp == null ? Clock.getTimestamp() : startTimestamp;
        GallevoLogger.log(LOG_TAG, "startNewActiveDrive", "Starting %s drive at %d",
                reason.name(), start);
        tripTracker = TripTracker.create(start, trackingId, settings.getSessionId(),
                settings.getInsurancePeriod(), reason, appContext);
        // The partial copy is saved and flushed before anything starts, so a process that dies
        // mid-start still leaves a drive to resume.
        dataStore.save(new PartialTrip(tripTracker.trip));
        dataStore.flush();
        settings.setPartialTripExists(true);
        startDrive();
        // The replay must run after startDrive, because the dispatcher it feeds exists only from
        // then on.
        finishReplay();
    }

    /**
     * Continues the interrupted drive found at start and tells the app about the gap.
     */
    public final void resumeActiveDrive() {
        PartialTrip partial = partialTrip;
        // The field is cleared up front, so a second call only logs and returns.
        partialTrip = null;
        if (partial == null) {
            GallevoLogger.log(LOG_TAG, "resumeActiveDrive", "No partial trip to resume");
            return;
        }
        // The tracker is rebuilt from the stored copy and caught up on the fixes stored since the
        // drive started.
        tripTracker = trackerFor(partial);
        startDrive();

        // The gap runs from the last stored fix, or the drive start if there is none, to now. For
        // example, a last fix at 10000 and a resume at 70000 gives a gap of 60000 ms.
        long gapStart = tripTracker.lastGps == null ? partial.timestamp : tripTracker.lastGps.timestamp;
        long gapEnd = Clock.getTimestamp();
        DriveResumeInfo info = new DriveResumeInfo();
        // The drive id is the start timestamp in decimal, the same form the drive start broadcast
        // uses.
        info.driveId = Long.valueOf(partial.timestamp).toString();
        info.startTimeMillis = partial.timestamp;
        info.trackingId = TripUtil.emptyToNull(tripTracker.trip.trackingId);
        info.sessionId = TripUtil.emptyToNull(tripTracker.trip.sessionId);
        info.driveGapStartTimestampMillis = gapStart;
        info.driveGapEndTimestampMillis = gapEnd;
        info.insurancePeriod = TripUtil.toInsurancePeriod(tripTracker.trip.insurancePeriod);
        Intent intent = new Intent("com.gallevo.sdk.drive_resume");
        intent.putExtra("data", info);
        Broadcaster.sendBroadcast(appContext, intent);

        Intent metric = new Intent("drive_resumes_event");
        metric.putExtra("drive_resumes_event",
                new ResumeEvent(partial.tripStartReason.name(), gapEnd - gapStart));
        BroadcastHelper.getInstance(appContext).sendBroadcast(metric);
    }

    /**
     * Ends the running drive, saves its trip and tells the app. With no running drive, a partial
     * trip found at start is saved as it was left.
     */
    public final void stopAndSaveActiveDrive(@Nullable String endReason) {
        TripTracker tracker = tripTracker;
        // With no running drive, a partial trip found at start is ended instead.
        if (tracker == null) {
            if (partialTrip == null) {
                GallevoLogger.log(LOG_TAG, "stopAndSaveActiveDrive", "No active drive");
                return;
            }
            tracker = trackerFor(partialTrip);
            partialTrip = null;
        }
        long now = Clock.getTimestamp();
        // Validity is read before endTrip, while the processor still holds the trip.
        boolean valid = activeTrip.isTripValid();
        EventManager currentEventManager = eventManager;
        if (currentEventManager != null) {
            currentEventManager.stopEventDetection(now);
        }
        // A null end reason passes null, and an unknown reason string also parses to null.
        activeTrip.endTrip(now, tracker.lastGps,
                endReason == null ? null : TripUtil.parseTripEndReason(endReason));
        // Saved points are queried when the trip ends, so they are written first.
        dataStore.flush();
        // A drive ends where it last moved; a manual drive ends when it is stopped.
        long endTime = tracker.manualStart ? now
                : (tracker.lastValidGps == null ? -1 : tracker.lastValidGps.timestamp);
        tracker.endTrip(endReason, valid, dataStore, endTime);
        // The transit flag overrides the trip type only when a transit manager ran for this drive.
        if (transitGisManager != null && transitGisManager.isTransitTrip) {
            tracker.trip.tripTypeV2 = TripType.Transit;
        }
        tracker.trip.state = Trip.TripState.ENDED;
        // finishTrip may set the debug timestamp before it saves the trip.
        TripUtil.finishTrip(settings, dataStore, tracker.trip);
        dataStore.flush();
        GallevoLogger.log(LOG_TAG, "stopAndSaveActiveDrive", "Saved drive %d, end reason %s",
                tracker.trip.timestamp, tracker.trip.tripEndReason);
        Broadcaster.sendTripBroadcast(appContext, tracker.trip, settings.getDriverId());

        // Everything per-drive is dropped only after the broadcast, so the next drive builds new
        // objects.
        tripTracker = null;
        eventManager = null;
        dispatcher = null;
        transitGisManager = null;
        activeDriveHolder = null;
        GallevoImpl2 sdk = GallevoImpl2.getInstance();
        if (sdk != null) {
            sdk.setCurrentTrip(null);
        }
    }

    /**
     * Tells the app the drive has started, from where the given fix places it.
     */
    public final void sendDriveStartBroadcast(@Nullable GPS startLocation) {
        TripTracker tracker = tripTracker;
        if (tracker == null) {
            GallevoLogger.log(LOG_TAG, "sendDriveStartBroadcast", "No active drive");
            return;
        }
        Trip trip = tracker.trip;
        DriveStartInfo info = new DriveStartInfo();
        info.driveId = Long.valueOf(trip.timestamp).toString();
        info.startTimeMillis = trip.timestamp;
        // The start location uses the smoothed coordinates; with no fix given it is null.
        info.startLocation = startLocation == null ? null
                : new LocationPoint(startLocation.smoothedLatitude, startLocation.smoothedLongitude);
        info.trackingId = TripUtil.emptyToNull(trip.trackingId);
        info.sessionId = TripUtil.emptyToNull(trip.sessionId);
        info.insurancePeriod = TripUtil.toInsurancePeriod(trip.insurancePeriod);
        Intent intent = new Intent("com.gallevo.sdk.drive_start");
        intent.putExtra("data", info);
        Broadcaster.sendBroadcast(appContext, intent);
    }

    // Starts everything a drive runs on for the current tripTracker.
    private void startDrive() {
        // Location and sensor updates start before the processor starts the drive.
        startLocationUpdates();
        startSensorRecorder();
        long start = tripTracker.trip.timestamp;
        transitGisManager = new TransitGisManager(dataStore, executor, start, appContext);
        activeTrip.startTrip(start, tripTracker.trip.tripStartReason, transitGisManager,
                true, true, true);
        eventManager = new EventManager(appContext, dataStore, settings.getSdkConfig(), activeTrip);
        eventManager.startEventDetection(start);
        // The dispatcher is assigned only after the processor has started the drive, so fixes
        // before that go to activeTrip.processGps. No extra detectors are attached.
        dispatcher = new TripDataDispatcher(tripTracker, activeTrip,
                Collections.<BaseDetector>emptyList());
        activeDriveHolder = new ActiveDriveHolder();
        activeDriveHolder.activeDrive = tripTracker.createActiveDriveInfo();
        GallevoImpl2 sdk = GallevoImpl2.getInstance();
        if (sdk != null) {
            // Setting the current trip before updateNotification lets the trip service see an
            // active drive.
            sdk.setCurrentTrip(activeDriveHolder);
        }
        // The trip service shows the in-drive notification once the SDK has an active drive.
        TripController.getInstance().updateNotification(appContext);
    }

    // A tracker for the stored partial trip, caught up on the fixes stored since it started.
    private TripTracker trackerFor(PartialTrip partial) {
        TripTracker tracker = TripTracker.create(partial.timestamp,
                TripUtil.emptyToNull(partial.trackingId), TripUtil.emptyToNull(partial.sessionId),
                partial.insurancePeriod, partial.tripStartReason, appContext);
        // The fixes are taken from the drive start up to now.
        for (GPS gps : dataStore.getGpsBetween(partial.timestamp, Clock.getTimestamp())) {
            tracker.addGpsPoint(gps);
        }
        return tracker;
    }
}
