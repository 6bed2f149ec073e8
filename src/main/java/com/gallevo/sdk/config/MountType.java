package com.gallevo.sdk.config;

/**
 * Where the phone was during a trip.
 */
public enum MountType {
  /**
   * getMountType returns this constant for any mount fraction below 0.8.
   */
  Unknown,
  /** The phone was in a car mount. */
  Mount,
}
