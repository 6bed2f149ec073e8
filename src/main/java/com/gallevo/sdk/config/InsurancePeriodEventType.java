package com.gallevo.sdk.config;

/**
 * Whether an insurance period event marks the start or the end of the period.
 */
public enum InsurancePeriodEventType {
  /**
   * Declaration order fixes ordinal(): Start is 0 and End is 1, so reordering changes both.
   */
  Start,
  End,
}
