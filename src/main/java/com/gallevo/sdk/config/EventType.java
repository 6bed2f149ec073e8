package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

/**
 * Driving event types. The server names them by these numbers in the event detection settings,
 * and uploads carry the number, so only the value may be used when serializing.
 */
public enum EventType implements ValuedEnum {
  HardBrake(1),
  AggressiveAcceleration(2),
  PhoneUse(3),
  OverSpeeding(4),
  Accident(5),
  HardTurn(6),
  PhoneTap(7),
  NearAccident(8),
  DeviceInMount(9);

  /**
   * This number, not the ordinal, identifies the type. The two differ by one, so reordering the
   * constants changes ordinals but not values.
   */
  public final int value;

  EventType(int value) {
    this.value = value;
  }

  @Override
  public final int getValue() {
    return value;
  }

  /**
   * Find a value of type {@code EventType} using the given integer identifier.
   *
   * @param value an integer identifier
   * @return the {@code EventType} with the given value, or {@code null} if not found.
   */
  @Nullable
  public static EventType fromValue(int value) {
    // Numbers the enum lacks, such as 0 or 10, give null, so callers must handle a type the server
    // knows and this SDK does not.
    switch (value) {
      case 1: return HardBrake;
      case 2: return AggressiveAcceleration;
      case 3: return PhoneUse;
      case 4: return OverSpeeding;
      case 5: return Accident;
      case 6: return HardTurn;
      case 7: return PhoneTap;
      case 8: return NearAccident;
      case 9: return DeviceInMount;
      default: return null;
    }
  }
}
