/*
 * Decides whether, and up to what timestamp, data may be uploaded, given the device's network,
 * wifi, charging and debug state.
 */
package com.gallevo.sdk.config;

import java.util.EnumSet;
import java.util.Set;

final class UploadConditions {
  private static final Set<DataType> timestampedTypes = EnumSet.of(
      DataType.GPS, DataType.Motion);

  /**
   * Returns -1 for no upload. Debug-only types go up to debugTimestamp, or, for GPS and Motion on
   * wifi while charging, up to the later of the feedback and debug timestamps.
   */
  static long computeUploadTimestamp(
      DataTypeUploadConfig dataTypeUploadConfig, DeviceState deviceState) {
    if (!deviceState.networkAvailable || dataTypeUploadConfig.dataType == null) {
      return -1;
    }
    if (dataTypeUploadConfig.onlyOnDebugUpload) {
      long debugTimestamp = deviceState.debugTimestamp;
      Long feedbackTimestamp = deviceState.feedbackTimestamp;
      if (timestampedTypes.contains(dataTypeUploadConfig.dataType)
          && feedbackTimestamp >= 0 && deviceState.charging && deviceState.wifi) {
        return Math.max(feedbackTimestamp, debugTimestamp);
      } else {
        return debugTimestamp;
      }
    }
    if (isUploadAllowed(
        dataTypeUploadConfig.onlyOnWifi, dataTypeUploadConfig.onlyWhenCharging, deviceState)) {
      return Clock.getTimestamp();
    }
    return -1;
  }

  /**
   * Each flag adds its requirement only when true; onlyOnWifi with wifi off gives false.
   */
  static boolean isUploadAllowed(
      boolean onlyOnWifi, boolean onlyWhenCharging, DeviceState deviceState) {
    boolean hasValidWifi = !onlyOnWifi || deviceState.wifi;
    boolean hasValidPowerState = !onlyWhenCharging || deviceState.charging;
    return hasValidWifi && hasValidPowerState;
  }
}
