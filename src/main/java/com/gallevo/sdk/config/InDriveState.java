/*
 * Keeps an active drive running until activity, detector or user input signals its end. Coming
 * from MAYBE_IN_DRIVE or HIGH_POWER_READY_FOR_DRIVE, onStart reads the start time, start reason
 * and start location those states left in their data. It then starts a new active drive with them
 * and sends the drive-start broadcast; coming from PARTIAL_TRIP, it resumes the current drive
 * instead. While in drive, GPS and motion events both consult the shared TripDetectorHolder
 * detector, and each path to END records kTripEndReason in this state's data. Recognized activity
 * with low in-vehicle confidence, or with a type outside the allowed set, moves to DRIVE_ENDING.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public final class InDriveState extends StateHandler {

  private StateTimer stateTimer;

  public InDriveState(TripStateMachine stateMachine, StateTimer stateTimer){
    super(DetectionState.IN_DRIVE, stateMachine, 0);
    this.stateTimer = stateTimer;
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
    // Confidence must exceed 25 and the most probable type must be in the list. For example,
    // confidence 30 with type 1 moves to DRIVE_ENDING, and confidence 25 does so whatever the
    // type.
    boolean inVehicle = activity.getInVehicleConfidence() > 25;
    if (inVehicle) {
      int type = activity.getMostProbableActivity().getType();
      // activity types that keep the drive going
      inVehicle = type == 0
        || type == 3
        || type == 4
        || type == 5;
    }
    return inVehicle ? state.state : DetectionState.DRIVE_ENDING;
  }


  @Override
  public final DetectionState onGps(GPS point) {
    // The checks run in the order invalid, low displacement, walking, and the first match wins, so
    // an invalid trip ends with InvalidTrip even if walking is also detected.
    if(!TripDetectorHolder.detector.isTripValid()) {
      state.data.setString("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.hasLowDisplacement()) {
      state.data.setString("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.isWalking()) {
      return DetectionState.DRIVE_ENDING_BY_WALKING;
    }
    return state.state;
  }

  @Override
  public final DetectionState onMotion(@NonNull Motion point) {
    // Same checks, in the same order, as onGps, so motion samples can end the drive between GPS
    // fixes.
    if(!TripDetectorHolder.detector.isTripValid()) {
      state.data.setString("kTripEndReason", "InvalidTrip");
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.hasLowDisplacement()) {
      state.data.setString("kTripEndReason", "LowDisplacement");
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.isWalking()) {
      return DetectionState.DRIVE_ENDING_BY_WALKING;
    }
    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStart(String trackingId) {
    // ManualDriveState.onStart reads this key to stop and save the automatic drive before opening
    // the manual one.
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
    // START, MANUAL_DRIVE, TEARDOWN and END cannot lead here.
    switch (previousState.state) {
      case START:
      case MANUAL_DRIVE:
      case TEARDOWN:
      case END:
        reportIllegalTransition(previousState.state);
        break;
      case PARTIAL_TRIP:
        stateTimer.cancel();
        manager.resumeActiveDrive();
        break;
      case MAYBE_IN_DRIVE:
      case HIGH_POWER_READY_FOR_DRIVE:
        // Written by HighPowerReadyState or by MaybeInDriveState.markTripStart; if neither wrote
        // it, the drive starts now.
        Long tripStartTimestamp = (Long) previousState.data.values.get("kMaybeTripStartTimestamp");
        if (tripStartTimestamp == null) {
          tripStartTimestamp = Clock.getTimestamp();
        }
        // A missing value, or one that fromValue maps to null, falls back to Auto.
        Integer reasonValue = previousState.data.getInteger("kTripStartReason");
        TripStartReason reason = reasonValue == null ? null : TripStartReason.fromValue(reasonValue);
        if (reason == null) {
          reason = TripStartReason.Auto;
        }
        // Stops the tentative trip begun in MaybeInDriveState before the active drive starts.
        if (previousState.state == DetectionState.MAYBE_IN_DRIVE) {
          manager.stopTripForMaybeInDrive(Clock.getTimestamp(), "InvalidTrip");
        }
        manager.startNewActiveDrive(null, tripStartTimestamp, reason);
        stateTimer.cancel();
        // MaybeInDriveState stores its first GPS point under this key; HighPowerReadyState does
        // not write it.
        manager.sendDriveStartBroadcast((GPS) previousState.data.values.get("kTripStartLocation"));
        break;
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        // Returning from an ending state cancels the state timer and keeps the same drive running.
        stateTimer.cancel();
        break;
      case IN_DRIVE:
        break;
    }
  }

}
