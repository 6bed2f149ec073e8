/*
 * Registers a PendingIntent for fused location updates, with the fastest interval held at 1,000
 * ms, so fixes go to a broadcast receiver rather than a callback on this object. The PendingIntent
 * is built lazily and cached. stopUpdates reuses it to remove the same registration and then
 * clears it, so each start and stop pair works on one intent.
 */
package com.gallevo.sdk.config;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.receiver.NoPowerLocationUpdateReceiver;

import java.util.concurrent.TimeUnit;

/**
 * Requests location updates with PRIORITY_NO_POWER, delivered to
 * NoPowerLocationUpdateReceiver through a PendingIntent.
 */
public final class NoPowerLocationUpdateManager extends LocationManager {
  private static final String TAG = "NoPowerLocationUpdateManager";

  /**
   * One second expressed in milliseconds, as setFastestInterval expects.
   */
  private static final long FASTEST_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1);

  private PendingIntent pendingIntent;

  @Override
  public final void startUpdates() {
    GallevoLogger.info(TAG, "handleStart", "%s : connected for noPowerLocation updates",
        NoPowerLocationUpdateManager.class.getName());

    GooglePlayHelper.logResultFailure(LocationServices.FusedLocationApi
            .requestLocationUpdates(apiClient, new LocationRequest()
                    .setPriority(LocationRequest.PRIORITY_NO_POWER)
                    .setFastestInterval(FASTEST_INTERVAL_MS),
                getPendingIntent()),
        "NoPowerLocationUpdateManager.requestActivityUpdates");
  }

  @Override
  public final void stopUpdates() {
    GooglePlayHelper.logResultFailure(LocationServices.FusedLocationApi
            .removeLocationUpdates(apiClient, getPendingIntent()),
        "NoPowerLocationUpdateManager:removeLocationUpdates");
    // Dropping the cached intent means the next startUpdates builds a fresh one.
    pendingIntent = null;
    GallevoLogger.info(TAG, "handleStop", "Stopped noPowerLocation updates");
  }

  NoPowerLocationUpdateManager(Context context) {
    super(context);
  }

  /**
   * Uses request code 0, the receiver's component and FLAG_UPDATE_CURRENT, so an intent rebuilt
   * after stopUpdates matches the earlier one instead of being a separate registration.
   */
  private PendingIntent getPendingIntent() {
    if (pendingIntent == null) {
      pendingIntent = PendingIntent.getBroadcast(appContext, 0,
          new Intent(appContext, NoPowerLocationUpdateReceiver.class),
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pendingIntent;
  }
}
