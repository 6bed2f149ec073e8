/*
 * Holds the message reporting the device's Android SDK level and that only level 14 and above are
 * supported.
 */
package com.gallevo.sdk.config;

import android.os.Build;

/** Version specific strings reported to the developer. */
public final class VersionStrings {
  /**
   * Built once at class initialization, so it embeds the SDK level of the running device.
   */
  public static final String UNSUPPORTED_VERSION_MESSAGE =
      "Gallevo SDK does not support Android SDK version "
          + Build.VERSION.SDK_INT
          + ". Only Android versions 14 (ICE CREAM SANDWICH / 4.0) and above are supported.";
}
