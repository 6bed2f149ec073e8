package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

/**
 * What started a trip. The value is kept in the detection state and uploaded with the trip.
 */
public enum TripStartReason implements ValuedEnum {
  /** Detected automatically. */
  Auto(1),
  /** Started by the app. */
  Manual(2),
  /** Started from an in-vehicle activity recognized by the OS. */
  GoogleActivity(3),
  /** Started from displacement while no activity recognition was available. */
  NoActivityDisplacement(4),
  /** Started from displacement seen in passive, no-power location updates. */
  NoPowerLocationDisplacement(5);

  /**
   * This value, not the ordinal, is what is stored and uploaded. Auto is 1 while its ordinal is 0.
   */
  public final int value;

  TripStartReason(int value) {
    this.value = value;
  }

  @Override
  public final int getValue() {
    return value;
  }

  @Nullable
  public static TripStartReason fromValue(int value) {
    // Codes start at 1, so 0 and anything above 5 give null.
    switch (value) {
      case 1: return Auto;
      case 2: return Manual;
      case 3: return GoogleActivity;
      case 4: return NoActivityDisplacement;
      case 5: return NoPowerLocationDisplacement;
      default: return null;
    }
  }
}
