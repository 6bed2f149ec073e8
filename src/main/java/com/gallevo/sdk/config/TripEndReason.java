package com.gallevo.sdk.config;

/**
 * Why a trip ended, as handed to the trip processors.
 */
public enum TripEndReason {
  /**
   * These names must match the strings TripUtil.parseTripEndReason accepts; any other string
   * parses to null.
   */
  Teardown,
  FalseDetection,
  LowDisplacement,
  WalkingDetector,
  DriveTimeout,
  ManualStop,
  InvalidTrip,
  AutoOff,
  WalkingActivity,
  ManualStart,
  PartialTrip,
}
