/*
 * Waits, with location updates running, for GPS points to show enough movement before declaring a
 * drive. When entered from START, onStart creates a fresh TripDisplacementTracker and starts
 * location updates. Each onGps call feeds that tracker and returns IN_DRIVE once displacement
 * passes the tracker's threshold; on the first crossing it records a possible start time and start
 * reason in this state's data. onEnter then hands the buffered recent points to the manager on
 * IN_DRIVE, or passes null on MANUAL_DRIVE, END or TEARDOWN. onGps and onEnter need onStart to
 * have run from START, because activeTracker is only created there.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public final class HighPowerReadyState extends StateHandler {

  private TripDisplacementTracker activeTracker;
  private boolean tripStartLogged = false;

  HighPowerReadyState(TripStateMachine stateMachine) {
    super(
      DetectionState.HIGH_POWER_READY_FOR_DRIVE,
      stateMachine,
      4);
  }

  @Override
  protected final DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
    // AUTO_OFF ends detection; AUTO_ON and any other mode keep this state.
    switch (driveDetectionMode) {
      case AUTO_ON:
        return state.state;
      case AUTO_OFF:
        return DetectionState.END;
    }
    return state.state;
  }

  @Override
  public final DetectionState onRecognizedActivity(RecognizedActivity activity) {
      return state.state;
  }

  @Override
  public final DetectionState onGps(final GPS point) {

    activeTracker.addPoint(point);

    if (activeTracker.isDisplacementAboveThreshold()) {
      long maybeTripStartTimestamp;
      long maybeTripStartGpsTimestamp = activeTracker.minGpsTimestamp;
      if (maybeTripStartGpsTimestamp > 0) {
        // Back-dates the start by maxLatencyDelta times 1000: a minGpsTimestamp of 100000 with
        // maxLatencyDelta 3 gives 97000.
        maybeTripStartTimestamp = maybeTripStartGpsTimestamp - activeTracker.maxLatencyDelta * 1000;
      } else {
        // -1 marks that the tracker had no positive GPS timestamp.
        maybeTripStartTimestamp = -1;
      }
      // Only the first crossing writes the start time and reason, so later points cannot overwrite
      // them.
      if (!tripStartLogged) {
        tripStartLogged = true;
        state.data.setLong("kMaybeTripStartTimestamp", maybeTripStartTimestamp);
        state.data.setInt("kTripStartReason", TripStartReason.NoActivityDisplacement.value);
      }
      return DetectionState.IN_DRIVE;
    } else {
      return state.state;
    }
  }

  @Override
  public final DetectionState onMotion(@NonNull Motion point) {
    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStart(String trackingId) {
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public final DetectionState onManualDriveStop() {
    reportIllegalState("Manual Drive end cannot be called in state: " +
      state.state.name());
    return state.state;
  }

  @Override
  public final void onStart(StateContext previousState,
      TripManager manager, StateTimer stateTimer) {
    // Only entry from START builds the tracker; re-entering from itself keeps the existing one,
    // and the listed states are reported as illegal.
    switch (previousState.state) {
      case START:
        manager.finishReplay();
        activeTracker = new TripDisplacementTracker(Clock.getTimestamp());
        manager.startLocationUpdates();
        break;
      case HIGH_POWER_READY_FOR_DRIVE:
        break;
      case IN_DRIVE:
      case PARTIAL_TRIP:
      case MAYBE_IN_DRIVE:
      case MANUAL_DRIVE:
      case END:
      case TEARDOWN:
        reportIllegalState("Illegal state transition");
        break;
    }
  }

  @Override
  public final void onEnter(StateContext nextState, TripManager manager) {
    switch (nextState.state) {
      case PARTIAL_TRIP:
        break;
      case IN_DRIVE:
        // Hands the points buffered during this state to the manager for replay.
        manager.replayGpsPoints(activeTracker.recentPoints.getPoints());
        break;
      case MANUAL_DRIVE:
        //purge buffer
        manager.replayGpsPoints(null);
        break;
      case END:
      case TEARDOWN:
        //purge buffer
        manager.replayGpsPoints(null);
        break;
      case MAYBE_IN_DRIVE:
        break;
      default:
    }
  }
}
