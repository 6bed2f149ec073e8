package com.gallevo.sdk.config;

/**
 * Insurance periods. The names are stored in the settings, so they must not change.
 */
public enum DrivePeriod {
  /**
   * When a period starts, only Period1 turns automatic drive detection back on.
   */
  Period1,
  Period2,
  Period3,
}
