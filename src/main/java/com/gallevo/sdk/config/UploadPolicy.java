package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

/**
 * Wire values for UploadPolicy. The numbers, not the constant order, are what get serialized.
 */
public enum UploadPolicy implements ValuedEnum {
  Never(0),

  SpecialCase(1),

  Always(2),
  ;

  public final int value;

  UploadPolicy(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a value of type {@code UploadPolicy} using the given integer identifier.
   *
   * @param value an integer identifier
   * @return the {@code UploadPolicy} with the given value, or {@code null} if not found.
   */
  @Nullable
  public static UploadPolicy fromValue(int value) {
    switch (value) {
      case 0:
        return Never;
      case 1:
        return SpecialCase;
      case 2:
        return Always;
      default:
        return null;
    }
  }
}
