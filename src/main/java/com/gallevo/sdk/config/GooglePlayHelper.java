/*
 * Checks on the calling thread whether Google Play services can meet a high-accuracy location
 * request, turning each failure into a GallevoSettingError subtype, and logs failed Play services
 * results. checkHighAccuracyLocation connects a GoogleApiClient, runs a location settings check,
 * disconnects, and maps the status; null means the settings are fine. The two public static fields
 * let tests force its result without touching Play services.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.gallevo.sdk.GooglePlayConnectionError;
import com.gallevo.sdk.GooglePlaySettingsError;
import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoSettingError;

import java.util.concurrent.TimeUnit;

public class GooglePlayHelper {

  /**
   * When true, checkHighAccuracyLocation returns overrideError at once, which may be null to stand
   * for success.
   */
  @VisibleForTesting
  public static boolean overrideEnabled = false;

  @VisibleForTesting
  public static GallevoSettingError overrideError = null;

  /**
   * Blocks up to 5 seconds to connect and up to 5 more for the settings check, about 10 seconds in
   * all. Returns GooglePlayConnectionError when the connection fails, a GallevoSettingError for
   * the cases below, GooglePlaySettingsError for any other failed check, and null on success.
   */
  public static GallevoSettingError checkHighAccuracyLocation(Context appContext) {
    if (overrideEnabled) {
      return overrideError;
    }

    if (Looper.getMainLooper() == Looper.myLooper()) {
      new IllegalStateException("GooglePlayApiHelper#checkIsHighAccuracyLocationEnabledSync called on main thread");
      ErrorReporter.noOp();
    }

    GoogleApiClient googleApiClient = new GoogleApiClient.Builder(appContext)
        .addApi(LocationServices.API)
        .build();

    ConnectionResult connectionResult =
        googleApiClient.blockingConnect(5L, TimeUnit.SECONDS);

    // A failed result or a client that is not connected both count as failure, and the client is
    // disconnected before returning.
    if (!connectionResult.isSuccess() ||
        !googleApiClient.isConnected()) {
      GallevoLogger.debug("GooglePlayApiHelper", "checkIsHighAccuracyLocationEnabledSync",
          GooglePlayHelper.class + ":Play services connection failed - " +
              connectionResult.getErrorCode());
      googleApiClient.disconnect();
      return new GooglePlayConnectionError(connectionResult);
    }


    // One high-accuracy request is the requirement the settings check is asked to meet.
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationSettingsRequest.Builder lsBuilder =
        new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
    LocationSettingsResult locationSettingResult =
        LocationServices.SettingsApi
            .checkLocationSettings(googleApiClient, lsBuilder.build())
            .await(5L, TimeUnit.SECONDS);
    // The client is needed only for the settings check above.
    googleApiClient.disconnect();
    if (!locationSettingResult.getStatus().isSuccess()) {
      // Only status code 8502 is narrowed to a specific issue type; every other failure goes to
      // GooglePlaySettingsError.
      if (locationSettingResult.getStatus().getStatusCode() == 8502) {
        // With Wi-Fi on, scanning is not disabled. With Wi-Fi off, it counts as disabled unless
        // the device is Jelly Bean MR2 or later, holds ACCESS_WIFI_STATE and reports scan-always
        // available.
        boolean scanningDisabled = true;
        if (!NetworkUtils.isWifiEnabled(appContext)) {
          if (CompatUtils.isJellyBeanMr2OrLater() &&
            CompatUtils.checkPermissionSafely(appContext, "android.permission.ACCESS_WIFI_STATE")) {
            WifiManager wifiManager =
                (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            scanningDisabled = !wifiManager.isScanAlwaysAvailable();
          }
        } else {
          scanningDisabled = false;
        }
        if (scanningDisabled) {
          return new GallevoSettingError(GallevoIssueType.WIFI_SCANNING_DISABLED);
        } else if (LocationUtils.getLocationMode(appContext) != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
          return new GallevoSettingError(GallevoIssueType.LOCATION_SETTINGS_ERROR);
        }
      }
      return new GooglePlaySettingsError(locationSettingResult);
    }
    return null;
  }

  /**
   * Returns at once; when the pending result arrives, only an unsuccessful status is logged, with
   * the description and the status code name.
   */
  public static void logResultFailure(PendingResult<Status> result,
                                       final String description) {
    result.setResultCallback(new ResultCallback() {
      @Override
      public void onResult(@NonNull Result result) {
        Status status = (Status) result;
        if (!status.isSuccess()) {
          String message = "Failed: " + description + " -> " +
              CommonStatusCodes.getStatusCodeString(status.getStatusCode());
          GallevoLogger.debug("GooglePlayApiHelper", "onResult", message);
          new IllegalStateException(message);
          ErrorReporter.noOp();
        }
      }
    });
  }
}
