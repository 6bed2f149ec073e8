package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * The drive may be over, since the trip processor finds the user walking. The drive goes back to
 * IN_DRIVE when the walking stops; otherwise it ends once the max idle time has passed.
 */
public final class DriveEndingByWalkingState extends StateHandler {

  public DriveEndingByWalkingState(TripStateMachine stateMachine) {
    super(DetectionState.DRIVE_ENDING_BY_WALKING, stateMachine, 0);
  }

  @Override
  protected final DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode mode) {
    // Only AUTO_OFF leaves this state, ending the drive with the reason "AutoOff". AUTO_ON and any
    // other mode keep the state unchanged.
    switch (mode) {
      case AUTO_ON:
        return state.state;
      case AUTO_OFF:
        state.data.setString("kTripEndReason", "AutoOff");
        return DetectionState.END;
    }
    return state.state;
  }

  @Override
  public final DetectionState onRecognizedActivity(RecognizedActivity activity) {
    // Activity updates are ignored here. Only the walking check, run on GPS and motion events,
    // takes the drive back to IN_DRIVE.
    return state.state;
  }

  @Override
  public final DetectionState onGps(GPS point) {
    return checkTrip();
  }

  @Override
  public final DetectionState onMotion(@NonNull Motion point) {
    return checkTrip();
  }

  // As in IN_DRIVE, an invalid trip or one standing still ends before walking is considered.
  private DetectionState checkTrip() {
    if(!TripDetectorHolder.detector.isTripValid()) {
      state.data.setString("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.hasLowDisplacement()) {
      state.data.setString("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }
    if(!TripDetectorHolder.detector.isWalking()) {
      return DetectionState.IN_DRIVE;
    }
    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStart(String trackingId) {
    // The manual start replaces the end reason recorded on entry, so a manual drive takes over
    // instead of the pending end.
    state.data.setString("kTripEndReason", "ManualStart");
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public final DetectionState onManualDriveStop() {
    return state.state;
  }

  @Override
  public final void onStart(StateContext previousState,
      TripManager manager, StateTimer stateTimer) {
    // Only IN_DRIVE may lead here. From any other state the transition is reported and no timer is
    // scheduled, so only an event can end the drive.
    switch (previousState.state) {
      case IN_DRIVE:
        // The reason the drive ends with when the walking goes on until the timeout.
        state.data.setString("kTripEndReason", "WalkingDetector");
        // The multiplication is done in long, so a large timeout in seconds cannot overflow int.
        // For example, 300 seconds schedules END after 300000 ms.
        stateTimer.schedule(DetectionState.END, SensorSettings.getTimeoutSeconds() * 1000L);
        break;
      default:
        reportIllegalTransition(previousState.state);
        break;
    }
  }
}
