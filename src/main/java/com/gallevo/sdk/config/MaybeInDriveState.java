/*
 * Decides, within a window counted from construction, whether movement is a real drive, moving to
 * IN_DRIVE, MANUAL_DRIVE or END. Recognized activity and GPS points can each start a tentative
 * trip once through markTripStart. markTripStart stores kMaybeTripStartTimestamp for InDriveState
 * and notifies the manager. GPS handling also stores the first point as kTripStartLocation, then
 * checks the shared detector and counts fast and moving points. Each return into another state
 * sets endReason. onEnter then broadcasts a DetectionEvent with endReason, the elapsed time, the
 * start reason and the point count, and adds a false-detection log unless the next state is
 * IN_DRIVE or TEARDOWN.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public final class MaybeInDriveState extends StateHandler {

  private long startTimestamp;
  private boolean locationSaved;
  /**
   * Counts GPS points with estimatedSpeed of at least 4.0; the third such point starts the drive.
   */
  private int fastPointCount;
  /**
   * Counts points with estimatedSpeed of at least 1.0; if none arrives within 25000 of the start,
   * the check ends.
   */
  private int speedPointCount;
  private Context context;
  /**
   * GPS points seen, sent in the detection event and reset in onStart and onEnter.
   */
  private int pointCount;
  /**
   * Set once markTripStart has run; it also gates the walking check in onMotion.
   */
  private boolean tripStartSent;
  private ActivityHistory activityHistory;
  private DetectionReason endReason;
  private TripManager tripManager;

  public MaybeInDriveState(TripStateMachine stateMachine, Context context, ActivityHistory activityHistory, TripManager tripManager) {
    super(DetectionState.MAYBE_IN_DRIVE, stateMachine, 4);
    this.startTimestamp = Clock.getTimestamp();
    this.locationSaved = false;
    this.fastPointCount = 0;
    this.speedPointCount = 0;
    this.tripStartSent = false;
    // Defaults to TEARDOWN, and each exit path overwrites it before onEnter reads it.
    this.endReason = DetectionReason.TEARDOWN;
    this.context = context;
    this.pointCount = 0;
    this.activityHistory = activityHistory;
    this.tripManager = tripManager;
  }

  @Override
  protected final DetectionState mapDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
    switch (driveDetectionMode) {
      case AUTO_ON:
        return state.state;
      case AUTO_OFF:
        endReason = DetectionReason.AUTO_DETECTION_OFF;
        return DetectionState.END;
    }
    return state.state;
  }

  @Override
  public final DetectionState onRecognizedActivity(RecognizedActivity activity) {
    // The window runs from construction: an activity generated more than 125000 after
    // startTimestamp ends with TIMEOUT, while exactly 125000 does not.
    if (activity.generatedAtTimestamp - startTimestamp > 125000L) {
      endReason = DetectionReason.TIMEOUT;
      return DetectionState.END;
    }
    int confidence = activity.getInVehicleConfidence();
    // Confidence of 90 or more marks the tentative start, and the checks below still decide
    // whether the state continues.
    if (confidence >= 90) {
      markTripStart(activity.generatedAtTimestamp);
    }
    // High tilting confidence keeps the state even when in-vehicle confidence is low. For example,
    // confidence 10 with tilting 95 stays, 40 with tilting 50 stays, and 10 with tilting 50 ends
    // with LOW_CONFIDENCE_POINT.
    if (activity.getTiltingConfidence() >= 90) {
      return state.state;
    }
    if (confidence >= 15) {
      return state.state;
    }
    endReason = DetectionReason.LOW_CONFIDENCE_POINT;
    return DetectionState.END;
  }

  @Override
  public final DetectionState onGps(GPS point) {
    long timestamp = point.timestamp;
    if (timestamp - startTimestamp > 125000L) {
      endReason = DetectionReason.TIMEOUT;
      return DetectionState.END;
    }
    pointCount++;
    // Any GPS point inside the window marks the tentative start, even before the validity checks.
    markTripStart(timestamp);

    if (!locationSaved) {
      state.data.values.put("kTripStartLocation", point);
      locationSaved = true;
    }
    // The detector checks run in the order valid, walking, low displacement, and the first hit
    // decides endReason.
    if (!TripDetectorHolder.detector.isTripValid()) {
      endReason = DetectionReason.NOT_VALID;
      return DetectionState.END;
    }
    if(TripDetectorHolder.detector.isWalking()) {
      endReason = DetectionReason.WALKING;
      return DetectionState.END;
    }
    if (TripDetectorHolder.detector.hasLowDisplacement()) {
      endReason = DetectionReason.LOW_DISPLACEMENT;
      return DetectionState.END;
    }
    double speed = point.estimatedSpeed;
    // A point at 4.0 or more counts toward both counters. The counters never reset, so the third
    // fast point moves to IN_DRIVE even if slower points came between.
    if (speed >= 4.0) {
      fastPointCount++;
      if (fastPointCount >= 3) {
        endReason = DetectionReason.AUTO_DRIVE_STARTS;
        return DetectionState.IN_DRIVE;
      }
    }
    if (speed >= 1.0) {
      speedPointCount += 1;
    }
    // If only points at 0.5 and 0.8 arrive, the first point more than 25000 after startTimestamp
    // ends the check with NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD.
    if (speedPointCount <= 0 && point.timestamp - startTimestamp > 25000L) {
      endReason = DetectionReason.NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD;
      return DetectionState.END;
    }
    return state.state;
  }

  @Override
  public final DetectionState onMotion(@NonNull Motion point) {
    // Motion can end the check for walking only after a tentative trip was started.
    if(tripStartSent && TripDetectorHolder.detector.isWalking()) {
      endReason = DetectionReason.WALKING;
      return DetectionState.END;
    }
    return state.state;
  }

  @Override
  public final DetectionState onManualDriveStart(String trackingId) {
    endReason = DetectionReason.MANUAL_DRIVE_STARTS;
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
      case START:
        manager.startLocationUpdates();
        manager.startSensorRecorder();
        // Copies the start reason from the START state's data into this state, where onEnter and
        // InDriveState.onStart read it.
        state.data.setInt("kTripStartReason", previousState.data.getInteger("kTripStartReason"));
        break;
      case PARTIAL_TRIP:
      case HIGH_POWER_READY_FOR_DRIVE:
      case IN_DRIVE:
      case DRIVE_ENDING:
      case DRIVE_ENDING_BY_WALKING:
      case END:
      case MANUAL_DRIVE:
      case TEARDOWN:
        reportIllegalTransition(previousState.state);
        break;
    }
    pointCount = 0;
  }

  @Override
  public final void onEnter(StateContext nextState, TripManager manager) {
    // Nothing is reported when the next state is MAYBE_IN_DRIVE itself.
    if (nextState.state != DetectionState.MAYBE_IN_DRIVE) {
      long duration = Clock.getTimestamp() - startTimestamp;
      Integer reasonValue = state.data.getInteger("kTripStartReason");
      TripStartReason reason = reasonValue == null ? null : TripStartReason.fromValue(reasonValue);
      if (reason == null) {
        reason = TripStartReason.Auto;
      }

      // Teardown overrides any reason an earlier callback set.
      if (nextState.state == DetectionState.TEARDOWN) {
        endReason = DetectionReason.TEARDOWN;
      }

      int currentInVehicleConfidence = -1;
      int previousInVehicleConfidence = -1;
      // Both activities must exist; otherwise both confidences go out as -1.
      if (null != activityHistory.currentActivity &&
          null != activityHistory.previousActivity) {
        currentInVehicleConfidence = activityHistory.currentActivity.getInVehicleConfidence();
        previousInVehicleConfidence = activityHistory.previousActivity.getInVehicleConfidence();
      }

      DetectionEvent event = new DetectionEvent(nextState.state, duration, reason,
              pointCount, endReason.name(), currentInVehicleConfidence, previousInVehicleConfidence);
      Intent i = new Intent();
      i.setAction("in_detection_event");
      i.putExtra("in_detection_event", event);
      BroadcastHelper.getInstance(context).sendBroadcast(i);
      if (nextState.state != DetectionState.IN_DRIVE && nextState.state != DetectionState.TEARDOWN) {
        DetectionEventLogger.broadcast(context, DetectionEventLogger.GpsUsageState.falseInDetection,
                duration, reason.name(), pointCount);
      }
      pointCount = 0;
    }
  }

  /**
   * Acts once per instance: the first caller's timestamp becomes kMaybeTripStartTimestamp and the
   * manager's tentative trip starts there, and later calls do nothing.
   */
  private void markTripStart(long ts) {
    if (!tripStartSent) {
      state.data.setLong("kMaybeTripStartTimestamp", ts);
      tripManager.startTripForMaybeInDrive(ts);
      tripStartSent = true;
    }
  }
}
