package com.gallevo.sdk.config;

/**
 * Whether the user gave their trip as driver or passenger in feedback.
 */
public enum TravelerMode {
  /**
   * No explicit codes are given; each constant's ordinal follows this declaration order.
   */
  Driver,
  Passenger,
}
