/*
 * Assigns each kind of recorded data a fixed integer id and converts in both directions. Writers
 * emit getValue, as UploadSdkConfig does when it writes enabled types as i32 values. Readers turn
 * an id back into a constant with fromValue, which returns null for any id that has no constant,
 * so every caller must be ready for null.
 */
package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

public enum DataType implements ValuedEnum {
  Trip(1),

  Event(2),

  Battery(3),

  Motion(4),

  GPS(5),

  GeoFence(6),

  Driver(7),

  ClientSnapshot(8),

  RecognizedActivity(9),

  ClientApplicationSettings(10),

  AccidentMotion(11),

  RawAccelerometer(12),

  RawGravity(13),

  AccidentRawAccelerometer(14),

  AccidentRawGravity(15),

  SdkLog(16),

  TripSummary(17),

  AccidentSummary(18),

  SpeedBand(19),

  SdkMetric(20),

  TripFeedback(21),

  EventFeedback(22),

  SpeedLimitQueryPoint(23),

  Fare(24),

  TripTrailPoint(25),

  InsurancePeriodEvent(26),

  PhoneScreenTap(27),

  /**
   * Ids jump from 27 to 31 here: 28, 29 and 30 have no constant, so fromValue returns null for
   * them.
   */
  CPUData(31),

  Barometer(32),
  ;

  public final int value;

  DataType(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }

  /**
   * Find a value of type {@code DataType} using the given integer identifier.
   *
   * @param value an integer identifier
   * @return the {@code DataType} with the given value, or {@code null} if not found.
   */
  @Nullable
  public static DataType fromValue(int value) {
    // A switch on the id is used rather than values()[value - 1] because ids are not positions:
    // CPUData has ordinal 27 but id 31, and Barometer has ordinal 28 but id 32.
    switch (value) {
      case 1:
        return Trip;
      case 2:
        return Event;
      case 3:
        return Battery;
      case 4:
        return Motion;
      case 5:
        return GPS;
      case 6:
        return GeoFence;
      case 7:
        return Driver;
      case 8:
        return ClientSnapshot;
      case 9:
        return RecognizedActivity;
      case 10:
        return ClientApplicationSettings;
      case 11:
        return AccidentMotion;
      case 12:
        return RawAccelerometer;
      case 13:
        return RawGravity;
      case 14:
        return AccidentRawAccelerometer;
      case 15:
        return AccidentRawGravity;
      case 16:
        return SdkLog;
      case 17:
        return TripSummary;
      case 18:
        return AccidentSummary;
      case 19:
        return SpeedBand;
      case 20:
        return SdkMetric;
      case 21:
        return TripFeedback;
      case 22:
        return EventFeedback;
      case 23:
        return SpeedLimitQueryPoint;
      case 24:
        return Fare;
      case 25:
        return TripTrailPoint;
      case 26:
        return InsurancePeriodEvent;
      case 27:
        return PhoneScreenTap;
      case 31:
        return CPUData;
      case 32:
        return Barometer;
      default:
        return null;
    }
  }
}
