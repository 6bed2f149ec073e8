package com.gallevo.sdk.config;

/**
 * The kind of a trip; Bicycle and Transit trips are not drives.
 */
public enum TripType {
  /** A drive whose driver or passenger role is not known. */
  Drive,
  /** A drive with the user as the driver. */
  Driver,
  /** A drive with the user as a passenger. */
  Passenger,
  Bicycle,
  /**
   * TripManager sets Transit when the transit GIS manager flags the trip.
   */
  Transit,
}
