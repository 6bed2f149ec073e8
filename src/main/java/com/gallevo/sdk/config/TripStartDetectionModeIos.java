/*
 * Enumerates the iOS trip start detection modes with wire codes 1 and 2. fromValue is the reverse
 * lookup and yields null for any other code, including 0.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

public enum TripStartDetectionModeIos implements ValuedEnum {
  Default(1),
  HighPowerRecognitionMode(2);

  public final int value;

  @Nullable
  public static TripStartDetectionModeIos fromValue(int value) {
    switch (value) {
      case 1: return Default;
      case 2: return HighPowerRecognitionMode;
      default: return null;
    }
  }

  TripStartDetectionModeIos(int value) {
    this.value = value;
  }

  @Override
  public final int getValue() {
    return value;
  }
}
