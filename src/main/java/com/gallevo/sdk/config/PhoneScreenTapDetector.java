package com.gallevo.sdk.config;

import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

/**
 * Phone screen tap detection. Sequences of screen taps made while driving are reported as phone
 * tap events once they last long enough.
 */
public final class PhoneScreenTapDetector extends BaseDetector {
  /**
   * Starts at -1 so a tap arriving before any GPS sample counts as low speed and is ignored.
   */
  private double lastSpeed = -1;
  private Long lowSpeedSince;
  private Long sequenceStart, sequenceEnd;
  private GpsSegment currentWindow;
  private GPS tapGps;
  /**
   * Set once isSupportedOnDevice finds the overlay permission granted; its early return then skips
   * asking again.
   */
  private static boolean overlayPermissionCached = false;

  /**
   * On API 23 and later this asks the overlay setting; below that it checks the
   * SYSTEM_ALERT_WINDOW permission instead.
   */
  public static boolean isSupportedOnDevice(Context context) {
    if (overlayPermissionCached) {
      return true;
    }
    if (CompatUtils.isMarshmallowOrLater()) {
      if (!Settings.canDrawOverlays(context)) {
        GallevoLogger.log(
            "PhoneScreenTapDetector",
            "isSupportedOnDevice",
            "No permission to draw overlay on device above API 22");
        return false;
      }
    } else {
      if (!CompatUtils.checkPermissionSafely(
              context, "android.permission.SYSTEM_ALERT_WINDOW")) {
        GallevoLogger.log(
            "PhoneScreenTapDetector",
            "isSupportedOnDevice",
            "No permission to draw overlay on device below API 23");
        return false;
      }
    }

    overlayPermissionCached = true;
    return true;
  }

  protected PhoneScreenTapDetector(
      DataStore store, BroadcastHelper sink, long startTime, boolean production) {
    super(store, sink, startTime, production);
    currentWindow = new GpsSegment();
  }

  public static boolean hasPhoneTapEvent(final EventDetectionSdkConfig config) {
    for (EnabledEventDetector eventDescriptor : EventConfigs.getEnabledEventDetectors(config)) {
      if (eventDescriptor.eventDetectorId.equals("sdk_phone_tap_v1")) {
        return true;
      }
    }
    return false;
  }

  /** Returns whether the overlay permission is cached as granted. */
  public static boolean isOverlayPermissionGranted() {
    return overlayPermissionCached;
  }

  /**
   * True when the current sequence must be closed before handling an event at the given time.
   */
  private boolean isGapExceeded(long timestamp) {
    if (sequenceEnd == null) {
      return false;
    }

    // Too much time has passed since the last tap, a new tap belongs to a different sequence.
    if (timestamp - sequenceEnd > 10000L) {
      return true;
    }

    // The speed has been low for too long, the current tap sequence is over.
    if (lowSpeedSince != null && timestamp - lowSpeedSince > 15000L) {
      return true;
    }

    return false;
  }

  /**
   * Emits a tap event only if the sequence lasted at least 3 seconds, then always clears the
   * sequence state.
   */
  private void finishSequence(long timestampEnd) {
    // The sequence is cut at the moment speed first dropped, so time spent slow is not counted.
    if (lowSpeedSince != null) {
      timestampEnd = Math.min(lowSpeedSince, timestampEnd);
    }

    if (timestampEnd - sequenceStart >= 3000L) {
      Event.EventBuilder builder =
          new Event.EventBuilder(EventType.PhoneTap, "sdk_phone_tap_v1", sequenceStart, prod);
      builder.timestampEnd = timestampEnd;
      emit(
          builder
              .setStartLocation(currentWindow.startGps.latitude, currentWindow.startGps.longitude)
              .setEndLocation(tapGps.latitude, tapGps.longitude)
              .build());
    }

    reset();
  }

  private void reset() {
    sequenceStart = null;
    sequenceEnd = null;
    lowSpeedSince = null;
  }

  @Override
  public final void onGps(GPS sample) {
    // While no sequence is open, the window start keeps following the newest fix, so an event
    // starts at the fix before its first tap.
    if (sequenceStart == null) {
      currentWindow.setStartGps(sample);
    }
    if (sequenceStart != null) {
      // Low-speed tracking only runs inside a sequence; reset clears it when the sequence ends.
      if (sample.estimatedSpeed < 5.0) {
        if (lowSpeedSince == null) {
          lowSpeedSince = sample.timestamp;
        }
      } else {
        lowSpeedSince = null;
      }
      if (isGapExceeded(sample.timestamp)) {
        finishSequence(sequenceEnd);
      }
    }
    lastSpeed = sample.estimatedSpeed;
    currentWindow.setEndGps(sample);
  }

  @Override
  public final void onMotion(Motion sample) {
    if (sequenceStart != null && isGapExceeded(sample.timestamp)) {
      finishSequence(sequenceEnd);
    }
  }

  @Override
  public final void onTick(long timestamp) {
    // Every tick closes an open sequence, cutting it at the tick time if that is before the last
    // tap.
    if (sequenceStart != null && timestamp >= sequenceStart) {
      finishSequence(timestamp > sequenceEnd ? sequenceEnd : timestamp);
    }
  }

  public final void onPhoneScreenTap(PhoneScreenTap tap) {
    if (sequenceStart != null && isGapExceeded(tap.timestamp)) {
      // Phone tap sequence ended just before this tap.
      finishSequence(sequenceEnd);
    }

    // At speed 5.0 or below the tap is dropped, unless a sequence is already open and has only
    // recently gone slow.
    if (lastSpeed <= 5.0 && lowSpeedSince == null) {
      // Taps at low speed are ignored.
      return;
    }

    // Keeps the first tap's time as the start for every later tap in the same sequence.
    sequenceStart = sequenceStart == null ? tap.timestamp : sequenceStart;
    sequenceEnd = tap.timestamp;
    tapGps = currentWindow.endGps;
  }
}
