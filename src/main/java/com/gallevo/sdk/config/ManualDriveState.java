/*
 * Runs a user-started drive identified by a tracking id. It ignores activity, motion and
 * detection-mode changes, and only onManualDriveStop leads to END. onStart decides how the manual
 * drive begins from the previous state: start fresh, resume, or first stop and save an automatic
 * drive or tentative trip. The first GPS point after a start goes out as the drive-start broadcast
 * through firstTick; resuming from PARTIAL_TRIP clears firstTick, so no second broadcast is sent.
 */
package com.gallevo.sdk.config;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

final class ManualDriveState extends StateHandler {

  private String trackingId;
  private TripManager tripManager;
  private boolean firstTick = true;

  public ManualDriveState(String trackingId, TripStateMachine stateMachine, TripManager tripManager) {
    super(DetectionState.MANUAL_DRIVE, stateMachine, 0);
    this.trackingId = trackingId;
    this.tripManager = tripManager;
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
    if (firstTick) {
      tripManager.sendDriveStartBroadcast(point);
      firstTick = false;
    }
    return state.state;
  }

  @Override
  public final DetectionState onMotion(@NonNull Motion point) {

    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStart(String trackingId) {
    // A repeated start keeps the running manual drive; the new tracking id is only logged.
    GallevoLogger.log("ManualDriveState", "processStartOfManualDrive", "Manual trip with tracking Id " + trackingId + " already in progress", new Object[0]);
    return DetectionState.MANUAL_DRIVE;
  }

  @Override
  public final DetectionState onManualDriveStop() {
    // The reason is kept in this state's data for whichever state handles END.
    state.data.setString("kTripEndReason", "ManualStop");
    return DetectionState.END;
  }

  @Override
  public final void onStart(StateContext previousState,
      TripManager manager, StateTimer stateTimer) {
    switch (previousState.state) {
      case START:
      case HIGH_POWER_READY_FOR_DRIVE:
        manager.startNewActiveDrive(trackingId, null, TripStartReason.Manual);
        break;
      case PARTIAL_TRIP:
        manager.resumeActiveDrive();
        firstTick = false;
        break;
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
        // Saves the automatic drive with the end reason the previous state recorded, for example
        // ManualStart when coming from InDriveState, then cancels its timer and starts the manual
        // drive.
        manager.stopAndSaveActiveDrive(previousState.data.getString("kTripEndReason"));
        stateTimer.cancel();
        manager.startNewActiveDrive(trackingId, null, TripStartReason.Manual);
        break;
      case MANUAL_DRIVE:
        //ignore
        break;
      case MAYBE_IN_DRIVE:
        // The tentative trip is stopped with reason ManualStart before the manual drive opens.
        manager.stopTripForMaybeInDrive(Clock.getTimestamp(), "ManualStart");
        manager.startNewActiveDrive(trackingId, null, TripStartReason.Manual);
        break;
      case END:
      case TEARDOWN:
      // END, TEARDOWN and any unlisted state are reported as illegal.
      default:
        reportIllegalTransition(previousState.state);
        break;
    }
  }
}
