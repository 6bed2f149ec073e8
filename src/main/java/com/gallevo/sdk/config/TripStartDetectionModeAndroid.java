/*
 * Lists the Android trip start detection modes, each tied to a fixed int code that is what gets
 * serialized. fromValue maps a code back and returns null for anything outside 1 to 3, including
 * 0.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

public enum TripStartDetectionModeAndroid implements ValuedEnum {
  Default(1),
  NoGoogleActivityRecognitionMode(2),
  FallbackNoPowerLocation(3);

  public final int value;

  @Nullable
  public static TripStartDetectionModeAndroid fromValue(int value) {
    switch (value) {
      case 1: return Default;
      case 2: return NoGoogleActivityRecognitionMode;
      case 3: return FallbackNoPowerLocation;
      default: return null;
    }
  }

  TripStartDetectionModeAndroid(int value) {
    this.value = value;
  }

  @Override
  public final int getValue() {
    return value;
  }
}
