/*
 * Final state that ignores all input and, on entry, releases what the previous state held. onStart
 * cancels the state timer first. Then, depending on the predecessor, it saves an active or manual
 * drive with reason Teardown or stops a tentative trip, stops the sensor recorder and releases
 * location updates.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public final class TeardownState extends StateHandler {

  public TeardownState(TripStateMachine stateMachine) {
    super(DetectionState.TEARDOWN, stateMachine, 4);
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
    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStop() {
    return state.state;
  }

  @Override
  public final void onStart(StateContext previousState,
      TripManager manager, StateTimer stateTimer) {
    // Cancelling before the switch covers every predecessor, including START and the illegal one.
    stateTimer.cancel();
    switch (previousState.state) {
      case START:
        break;
      case MANUAL_DRIVE:
        manager.stopAndSaveActiveDrive("Teardown");
        manager.stopSensorRecorder();
        manager.releaseLocationUpdates();
        break;
      // HighPowerReadyState starts location updates but not the sensor recorder, so only the
      // location updates are released.
      case HIGH_POWER_READY_FOR_DRIVE:
        manager.releaseLocationUpdates();
        break;
      case MAYBE_IN_DRIVE:
        // MaybeInDriveState started location updates, the sensor recorder and possibly a tentative
        // trip, and all three are closed here.
        manager.stopTripForMaybeInDrive(Clock.getTimestamp(), "Teardown");
        manager.stopSensorRecorder();
        manager.releaseLocationUpdates();
        break;
      case PARTIAL_TRIP:
        reportIllegalTransition(previousState.state);
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        manager.stopAndSaveActiveDrive("Teardown");
        manager.stopSensorRecorder();
        manager.releaseLocationUpdates();
        break;
    }
  }
}
