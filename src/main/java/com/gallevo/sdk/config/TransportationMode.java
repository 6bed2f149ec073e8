package com.gallevo.sdk.config;

/**
 * The means of transport the user gave as feedback for a trip.
 */
public enum TransportationMode {
  /**
   * No explicit codes are given; each constant's ordinal follows this declaration order.
   */
  Car,
  Bus,
  Train,
  Bicycle,
  OnFoot,
  Motorcycle,
  Transit,
  NotCar,
  Other,
}
