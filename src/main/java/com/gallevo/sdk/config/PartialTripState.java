/*
 * Keeps detection in PARTIAL_TRIP, where every automatic input returns the current state and mode
 * changes are ignored. Among its callbacks, only onManualDriveStart returns another state,
 * MANUAL_DRIVE. onStart and onEnter do nothing, so the drive is picked up by the next state:
 * InDriveState and ManualDriveState resume the active drive when entered from PARTIAL_TRIP.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public final class PartialTripState extends StateHandler {

  public PartialTripState(TripStateMachine stateMachine) {
    super(DetectionState.PARTIAL_TRIP, stateMachine, 4);
  }

  @Override
  protected final DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
    return state.state;
  }

  @Override
  public final DetectionState onRecognizedActivity(RecognizedActivity activity) {
      return state.state;
  }

  @Override
  public final DetectionState onGps(GPS point) {
    return state.state;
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
    return state.state;
  }

  @Override
  public final void onStart(StateContext previousState,
      TripManager manager, StateTimer stateTimer) {
  }

  @Override
  public final void onEnter(StateContext nextState, TripManager manager) {
  }
}
