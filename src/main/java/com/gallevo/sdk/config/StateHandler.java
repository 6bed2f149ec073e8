/*
 * Base for the trip detection states run by TripStateMachine. Each handler owns a StateContext
 * holding its DetectionState and TripExtras. Motion, activity, GPS and manual drive events return
 * the state the handler wants next, and the machine decides whether to switch. On a switch, the
 * outgoing handler's onEnter gets the new context and the new handler's onStart gets the old one.
 * getDesiredState maps the machine's current drive detection mode through the subclass.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public abstract class StateHandler {
    protected int priority;
    protected StateContext state;
    protected final TripStateMachine stateMachine;

    /**
     * Every handler starts with its own context holding fresh TripExtras and the given state.
     */
    public StateHandler(DetectionState initialState, TripStateMachine tripStateMachine, int priority) {
        this.state = new StateContext();
        this.state.state = initialState;
        this.stateMachine = tripStateMachine;
        this.priority = priority;
    }

    public static final class StateContext {
        public DetectionState state;
        public TripExtras data;

        public StateContext() { data = new TripExtras(); }
    }

    /**
     * Empty by default; the machine calls it on the outgoing handler with the incoming handler's
     * context.
     */
    public void onEnter(StateHandler.StateContext nextState, TripManager manager) {
    }

    public final StateContext getStateContext() {
        return state;
    }

    public final DetectionState currentUserState() {
        return state.state;
    }

    public abstract void onStart(final StateHandler.StateContext context,
                           final TripManager manager,
                           final StateTimer timer);

    /**
     * Returning null or the handler's own state leaves the machine where it is.
     */
    public abstract DetectionState onMotion(@NonNull Motion data);

    public abstract DetectionState onRecognizedActivity(RecognizedActivity activity);

    public abstract DetectionState onGps(GPS gps);

    public abstract DetectionState onManualDriveStart(String trackingId);

    public abstract DetectionState onManualDriveStop();

    protected abstract DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode mode);

    // State this handler maps the current drive detection mode to.
    public final DetectionState getDesiredState() { return mapDriveDetectionMode(stateMachine.driveDetectionMode); }

    /**
     * The message puts the current state first and the desired state second, as in "Illegal TSM
     * state END from IN_DRIVE".
     */
    protected final void reportIllegalTransition(DetectionState desiredState) {
        // Exceptions here are created only for their message and are not thrown; ErrorReporter.noOp
        // does the reporting.
        new IllegalStateException("Illegal TSM state " + state.state.name()
                + " from " + desiredState.name());
        ErrorReporter.noOp();
    }

    /**
     * Same pattern as above, with a free-form message in place of the desired state.
     */
    protected final void reportIllegalState(String debugMessage) {
        new IllegalStateException("Illegal state " + state.state.name()
                + " msg: " + debugMessage);
        ErrorReporter.noOp();
    }
}
