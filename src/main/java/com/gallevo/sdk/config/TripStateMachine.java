/*
 * Tracks trip detection by holding one StateHandler at a time. start installs the first handler.
 * Each GPS, motion, activity, manual drive or mode change event, and the high-accuracy-unavailable
 * broadcast, yields a desired state that goes to switchUserState. That method replaces the
 * handler, calls onEnter and onStart, and broadcasts the transition. Public methods synchronize on
 * the machine, and the timer tasks and the receiver take the same lock, so transitions never
 * interleave. The started flag gates events, and stop and teardown move to END or TEARDOWN.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.concurrent.ScheduledExecutorService;

public final class TripStateMachine {
    private static final String TAG = "TripStateMachine";
    /**
     * Set true at the end of start and false by stop and teardown; event methods and the receiver
     * return early while it is false.
     */
    boolean started = false;
    private TripManager tripManager;

    /**
     * Kept for building MaybeInDriveState later in createStateHandler.
     */
    private ActivityHistory startInfo;
    private RecognizedActivity lastActivity;
    FilteredReceiver receiver;
    TripStartDetectionModeAndroid tripStartDetectionMode;
    public ActiveTrip activeTrip;
    GallevoDriveDetectionMode driveDetectionMode;
    private Context context;

    @VisibleForTesting
    StateHandler userState;
    @VisibleForTesting
    StateTimer timer;

    /**
     * newState must be one that createStateHandler maps to a handler. The first handler is
     * installed directly, so there is no onEnter call and no transition broadcast.
     */
    public final synchronized void start(
            DetectionState newState, String trackingId, ActivityHistory startInfo) {
        StateHandler.StateContext context = new StateHandler.StateContext();
        context.state = DetectionState.START;
        // The new handler's onStart sees a START context carrying the trip start reason; startInfo
        // must not be null.
        context.data.setInt("kTripStartReason", startInfo.startReason.value);

        GallevoLogger.log(TAG, "start", "UserState starting with %s", newState.name());
        this.startInfo = startInfo;
        userState = createStateHandler(newState, trackingId);
        userState.onStart(context, tripManager, timer);
        started = true;
    }

    /*************************************
     * De initializing the TripStateMachine
     *************************************/
    public final synchronized void stop() {
        // The END transition runs before the receiver is dropped; a second stop or teardown finds
        // it dropped already.
        switchUserState(DetectionState.END, null);
        if (receiver != null) {
            // The receiver is unregistered only after the END switch, so a broadcast arriving
            // during the switch still sees started as true.
            receiver.unregister(BroadcastHelper.getInstance(context));
        }
        receiver = null;
        started = false;
    }

    public final synchronized void teardown() {
        // If the handler is already in TEARDOWN, switchUserState does nothing, but the receiver is
        // still dropped.
        switchUserState(DetectionState.TEARDOWN, null);
        if (receiver != null) {
            receiver.unregister(BroadcastHelper.getInstance(context));
        }
        receiver = null;
        started = false;
    }

    public final synchronized void onDriveDetectionModeChanged(GallevoDriveDetectionMode mode) {
        // Returns early when the mode is unchanged or the machine is not running; otherwise the
        // current handler maps the new mode to a state.
        if (mode == driveDetectionMode || !started) return;
        driveDetectionMode = mode;
        switchUserState(userState.getDesiredState(), null);
    }
    public final synchronized void processLocation(GPS location) {
        if (!started) {
            GallevoLogger.log(TAG, "processGPS", "TripStateMachine not started");
            return;
        }

        switchUserState(userState.onGps(location), null);
    }

    public final synchronized void processMotion(@NonNull Motion motion) {
        if (!started) {
            GallevoLogger.log(TAG, "processMotion", "TripStateMachine not started");
            return;
        }

        switchUserState(userState.onMotion(motion), null);
    }

    public final synchronized void processRecognizedActivity(RecognizedActivity activity) {
        if (!started) {
            GallevoLogger.log(TAG, "processRecognizedActivity", "TripStateMachine not started");
            return;
        }

        // Example: at a clock of 1,000,000 with an activity generated at 850,000, the gap is
        // 150,000 ms, which exceeds 120,000. The activity is recorded but the handler is not asked
        // about it.
        long currentTime = Clock.getTimestamp();
        // Ignore activity data older than two minutes
        if (currentTime - activity.generatedAtTimestamp > 2 * 60 * 1000) {
            this.lastActivity = activity;
            return;
        }

        DetectionState desiredState = userState.onRecognizedActivity(activity);
        // lastActivity is updated after the handler has seen the new activity.
        this.lastActivity = activity;
        switchUserState(desiredState, null);
    }

    public TripStateMachine(GallevoDriveDetectionMode driveDetectionMode,
                            TripManager manager,
                            ScheduledExecutorService executorService,
                            TripStartDetectionModeAndroid tripStartDetectionMode,
                            @NonNull ActiveTrip activeTrip,
                            Context context) {
        tripManager = manager;
        // The timer shares the executor, and its tasks call switchUserState under this machine's
        // lock.
        timer = new StateTimer(this, executorService);

        this.driveDetectionMode = driveDetectionMode;
        this.tripStartDetectionMode = tripStartDetectionMode;
        this.activeTrip = activeTrip;
        this.context = context;

        // The broadcast can arrive on another thread, so this path takes the machine's lock before
        // it calls switchUserState.
        receiver = new FilteredReceiver() {
            @Override
            public final void handleIntent(Context context, Intent intent) {
                // Without the machine's lock, this END switch could interleave with an event
                // handled on another thread.
                synchronized (TripStateMachine.this) {
                    if (!started) {
                        return;
                    }
                    switchUserState(DetectionState.END, null);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gallevo.sdk.HIGH_ACCURACY_UNAVAILABLE");
        // Registration happens in the constructor, so broadcasts can arrive before start; the
        // started check makes them no-ops then.
        receiver.register(BroadcastHelper.getInstance(context), filter);
    }

    public final synchronized void startManualDrive(String trackingId) {
        if (!started) {
            GallevoLogger.log(TAG, "startManualDrive", "TripStateMachine not started");
            return;
        }

        // Only this path passes a tracking id, which reaches ManualDriveState through
        // createStateHandler; all other switches pass null.
        switchUserState(userState.onManualDriveStart(trackingId), trackingId);
    }

    public final synchronized void stopManualDrive() {
        if (!started) {
            GallevoLogger.log(TAG, "stopManualDrive", "TripStateMachine not started");
            return;
        }

        switchUserState(userState.onManualDriveStop(), null);
    }

    /**
     * Not synchronized itself; the public callers and the broadcast receiver hold the lock.
     */
    public final void switchUserState(DetectionState desiredState, String trackingId) {
        // A null desired state means the handler wants to stay where it is.
        if (desiredState == null) return;

        final StateHandler oldHandler = userState;
        // The switch is also skipped when there is no handler yet or the target equals the current
        // state, which makes repeated requests harmless.
        if (oldHandler == null
            || oldHandler.currentUserState() == null
            || oldHandler.currentUserState() == desiredState) return;

        GallevoLogger.log(TAG, "switchUserState", "UserState changing from " +
                oldHandler.currentUserState().name() + " to " + desiredState.name());

        // The new handler is built before the old one is notified, so onEnter can receive the
        // incoming context.
        userState = createStateHandler(desiredState, trackingId);

        oldHandler.onEnter(userState.getStateContext(), tripManager);
        // The new handler starts from the outgoing handler's context, which lets TripExtras data
        // be carried across the switch.
        userState.onStart(oldHandler.getStateContext(), tripManager, timer);
        broadcastTransition(oldHandler.currentUserState(), userState.currentUserState());
    }

    private void broadcastTransition(DetectionState fromState, DetectionState toState) {
        TripStateTransition transitionEvent = new TripStateTransition(fromState, toState);
        Intent intent = new Intent();
        // The same string serves as the intent action and as the extra key for the transition
        // object.
        intent.setAction("trip_state_machine_transition_event");
        intent.putExtra("trip_state_machine_transition_event", transitionEvent);
        BroadcastHelper.getInstance(this.context).sendBroadcast(intent);
    }

    private StateHandler createStateHandler(DetectionState desiredState, String trackingId) {
        switch (desiredState) {
            // START has no handler class, so it falls through to the error report and a null
            // return.
            case START:
                break;
            case TEARDOWN:
                return new TeardownState(this);
            case END:
                return new EndState(this);
            case MANUAL_DRIVE:
                return new ManualDriveState(trackingId, this, tripManager);
            case DRIVE_ENDING:
                return new DriveEndingState(this);
            case DRIVE_ENDING_BY_WALKING:
                return new DriveEndingByWalkingState(this);
            case IN_DRIVE:
                return new InDriveState(this, timer);
            case HIGH_POWER_READY_FOR_DRIVE:
                return new HighPowerReadyState(this);
            case MAYBE_IN_DRIVE:
                return new MaybeInDriveState(this, context, startInfo, tripManager);
            case PARTIAL_TRIP:
                return new PartialTripState(this);
        }
        // The exception is only built, never thrown; ErrorReporter.noOp is what reports the bad
        // state.
        new IllegalStateException("Cannot transition to state: "
                + desiredState.name());
        ErrorReporter.noOp();
        // Callers get null for START or for any state without a case here.
        return null;
    }
}
