/*
 * Reasons a maybe-in-drive check ends or hands off; MaybeInDriveState sends the chosen name in its
 * detection event.
 */
package com.gallevo.sdk.config;

public enum DetectionReason {
  TIMEOUT,
  LOW_CONFIDENCE_POINT,
  NOT_VALID,
  WALKING,
  LOW_DISPLACEMENT,
  NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD,
  AUTO_DETECTION_OFF,

  AUTO_DRIVE_STARTS,
  MANUAL_DRIVE_STARTS,

  TEARDOWN
}
