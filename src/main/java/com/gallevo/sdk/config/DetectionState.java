/*
 * States of the trip detection machine; each StateHandler subclass owns one and returns the next.
 */
package com.gallevo.sdk.config;

public enum DetectionState {
  START,
  PARTIAL_TRIP,
  MAYBE_IN_DRIVE,
  HIGH_POWER_READY_FOR_DRIVE,
  IN_DRIVE,
  DRIVE_ENDING,
  DRIVE_ENDING_BY_WALKING,
  MANUAL_DRIVE,
  END,
  TEARDOWN
}
