package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

/**
 * Wire values start at 1. Zero is not a valid platform.
 */
public enum Platform implements ValuedEnum {
  ios(1),

  android(2),
  ;

  public final int value;

  Platform(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a value of type {@code Platform} using the given integer identifier.
   *
   * @param value an integer identifier
   * @return the {@code Platform} with the given value, or {@code null} if not found.
   */
  @Nullable
  public static Platform fromValue(int value) {
    switch (value) {
      case 1:
        return ios;
      case 2:
        return android;
      default:
        return null;
    }
  }
}
