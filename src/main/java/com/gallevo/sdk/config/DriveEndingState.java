package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

/**
 * The drive may be over, since activity recognition no longer places the user in a vehicle. An
 * in-vehicle activity takes it back to IN_DRIVE; otherwise the drive ends once the max idle time
 * has passed.
 */
public final class DriveEndingState extends StateHandler {

  public DriveEndingState(TripStateMachine stateMachine) {
    super(DetectionState.DRIVE_ENDING, stateMachine, 0);
  }

  @Override
  protected final DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode mode) {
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
    // The same activities that keep IN_DRIVE going take the drive back to it.
    boolean inVehicle = activity.getInVehicleConfidence() > 25;
    if (inVehicle) {
      int type = activity.getMostProbableActivity().getType();
      inVehicle = type == 0
        || type == 3
        || type == 4
        || type == 5;
    }
    // Any other activity keeps the drive waiting for the timeout. It does not end the drive early.
    return inVehicle ? DetectionState.IN_DRIVE : state.state;
  }

  @Override
  public final DetectionState onGps(GPS point) {
    return checkTrip();
  }

  @Override
  public final DetectionState onMotion(@NonNull Motion point) {
    return checkTrip();
  }

  // An invalid trip or one standing still ends before the timeout.
  private DetectionState checkTrip() {
    if(!TripDetectorHolder.detector.isTripValid()) {
      state.data.setString("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.hasLowDisplacement()) {
      state.data.setString("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }
    // Unlike DRIVE_ENDING_BY_WALKING, sensor events never take the drive back to IN_DRIVE here;
    // only an in-vehicle activity does.
    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStart(String trackingId) {
    // The manual start replaces the "DriveTimeout" reason recorded on entry.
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
    switch (previousState.state) {
      // Only IN_DRIVE may lead here. From any other state the transition is reported and no END
      // timer is scheduled.
      case IN_DRIVE:
        // The reason the drive ends with when nothing brings it back before the timeout.
        state.data.setString("kTripEndReason", "DriveTimeout");
        // The long multiplication avoids int overflow; 120 seconds gives 120000 ms.
        stateTimer.schedule(DetectionState.END, SensorSettings.getTimeoutSeconds() * 1000L);
        break;
      default:
        reportIllegalTransition(previousState.state);
        break;
    }
  }
}
