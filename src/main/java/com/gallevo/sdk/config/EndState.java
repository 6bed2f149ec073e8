package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * Terminal state of a detection: every event keeps it here. Entering it releases what the previous
 * state held, saves a running drive, and hands back to GallevoImpl2 to stop tracking.
 */
public final class EndState extends StateHandler {

  public EndState(TripStateMachine stateMachine) {
    super(DetectionState.END, stateMachine, 4);
  }

  @Override
  protected final DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
    // Once ended, a mode change leaves the state unchanged. Stopping is left to the posted
    // stopTrip below.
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
    // Cancelling first keeps an END timer scheduled by a drive-ending state from firing once the
    // detection has already ended.
    stateTimer.cancel();
    switch (previousState.state) {
      case START:
        // Nothing was acquired from START, so there is nothing to release.
        break;
      case MANUAL_DRIVE:
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        // The drive is saved with the end reason the previous state recorded.
        manager.stopAndSaveActiveDrive(previousState.data.getString("kTripEndReason"));
        manager.stopSensorRecorder();
        manager.releaseLocationUpdates();
        break;
      case HIGH_POWER_READY_FOR_DRIVE:
        manager.releaseLocationUpdates();
        break;
      case MAYBE_IN_DRIVE:
        // A maybe-drive is not saved as a drive. It is stopped at the current time with the reason
        // "FalseDetection".
        manager.stopTripForMaybeInDrive(Clock.getTimestamp(), "FalseDetection");
        manager.stopSensorRecorder();
        manager.releaseLocationUpdates();
        break;
      case PARTIAL_TRIP:
        // A partial trip too old to resume is saved as it was left.
        manager.stopAndSaveActiveDrive("PartialTrip");
        break;
      case END:
      case TEARDOWN:
        // Entering END from END or TEARDOWN is only reported. The stopTrip below is still posted.
        reportIllegalTransition(previousState.state);
        break;
    }
    // Posted, so the SDK stops this detection after the transition has finished, and off the
    // main looper, where the bus delivers the events that end it; a manual stop has stopped it
    // already, and the SDK may have started the next one since.
    BackgroundHandler.post(new Runnable() {
      @Override
      public void run() {
        GallevoImpl2 sdk = GallevoImpl2.getInstance();
        if (sdk != null && sdk.getTripManager() == manager) {
          sdk.stopTrip();
        }
      }
    });
  }
}
