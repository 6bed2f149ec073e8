package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

/**
 * Wire values for log levels. A lower value is more severe, so a level is within a configured
 * level when its value is at or below it.
 */
public enum LogCategory implements ValuedEnum {
  /**
   * Each constant's value is set explicitly, and code should compare by value rather than by
   * ordinal.
   */
  Error(0),

  Warn(1),

  Info(2),

  Debug(3),

  Verbose(4),
  ;

  public final int value;

  LogCategory(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a value of type {@code LogCategory} using the given integer identifier.
   *
   * @param value an integer identifier
   * @return the {@code LogCategory} with the given value, or {@code null} if not found.
   */
  @Nullable
  public static LogCategory fromValue(int value) {
    // Values outside 0 to 4 give null, so callers must handle a missing level.
    switch (value) {
      case 0:
        return Error;
      case 1:
        return Warn;
      case 2:
        return Info;
      case 3:
        return Debug;
      case 4:
        return Verbose;
      default:
        return null;
    }
  }
}
