/*
 * Turns fused-location fixes into GPS records. onLocationChanged filters each fix by time, builds
 * a GPS and passes it to the SpeedSmoother, whose listener receives the smoothed point. The two
 * factory methods differ only in that listener: one stores the result through addGps with an
 * out-of-order flag, and the other wraps it in a HighFreqGps and saves it. startUpdates and
 * stopUpdates register and remove this object with the fused provider on the background looper,
 * and stopUpdates also clears the smoother's windows. lastFixTime carries over between fixes so
 * that an older fix is dropped.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.HighFreqGps;

import java.util.Locale;

/**
 * Feeds fused-location fixes through a SpeedSmoother; the listener chosen by the factory method
 * decides whether results go to addGps or are saved as HighFreqGps.
 */
public final class LocationUpdateManager extends LocationManager implements LocationListener {
  private static final String TAG = "LocationUpdateManager";
  private LocationRequest locationRequest;
  /**
   * Wall-clock milliseconds of the last accepted fix. It starts at 0 and changes only on the
   * elapsed-realtime path in onLocationChanged.
   */
  private long lastFixTime;
  private SpeedSmoother speedEstimator;

  public static LocationUpdateManager createLocationManager(Context context, final DataStore store,
                                                            LocationRequest locationRequest) {
    SpeedSmoother speedEstimator = new SpeedSmoother(new SpeedSmoother.SpeedListener() {
      @Override
      public void onEstimate(SmoothedGpsPoint smoothed, boolean outOfOrder) {
        GPS gps = toSmoothedGps(smoothed);
        GallevoLogger.debug("LocationUpdateManager", "processEstimatedSpeed",
            String.format(Locale.US,
                "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, " +
                    "estSpeed=%f",
                gps.timestamp, gps.latitude, gps.longitude, gps.rawSpeed,
                gps.smoothedLatitude, gps.smoothedLongitude, gps.estimatedSpeed));
        // The smoother's out-of-order flag is passed on unchanged.
        store.addGps(gps, outOfOrder);
      }
    });
    return new LocationUpdateManager(context, locationRequest, speedEstimator);
  }

  public static LocationUpdateManager createHighFreqLocationManager(
      Context context, final DataStore store, LocationRequest locationRequest) {
    SpeedSmoother speedEstimator = new SpeedSmoother(new SpeedSmoother.SpeedListener() {
      @Override
      public void onEstimate(SmoothedGpsPoint smoothed, boolean outOfOrder) {
        // This is the same smoothed GPS as the regular path, but it is wrapped by
        // HighFreqGps.Builder and saved, so the out-of-order flag is not used here.
        final HighFreqGps highFreqGPS =
            new HighFreqGps.Builder(toSmoothedGps(smoothed)).buildHighFreqGps();
        GallevoLogger.debug("LocationUpdateManager", "processEstimatedSpeed",
            String.format(Locale.US,
                "highFreqGPS: ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, " +
                    "estSpeed=%f",
                highFreqGPS.timestamp, highFreqGPS.latitude,
                highFreqGPS.longitude, highFreqGPS.rawSpeed, highFreqGPS.smoothedLatitude,
                highFreqGPS.smoothedLongitude, highFreqGPS.estimatedSpeed));
        store.save(highFreqGPS);
      }
    });
    return new LocationUpdateManager(context, locationRequest, speedEstimator);
  }

  private LocationUpdateManager(Context context, LocationRequest locationRequest,
                                SpeedSmoother speedEstimator) {
    super(context);
    this.locationRequest = locationRequest;
    this.speedEstimator = speedEstimator;
  }

  /**
   * Only a change of priority matters here; a new request that differs only in its intervals is
   * ignored.
   */
  public final void updateRequest(LocationRequest locationRequest) {
    if (apiClient == null) {
      // The Api client hasn't initialized yet, it will start with the correct request
      return;
    }
    if (locationRequest.getPriority() != this.locationRequest.getPriority()) {
      // When connected, the field is swapped between stop() and start(), so startUpdates reads the
      // new request. When not connected, only the field changes, ready for a later start.
      if (apiClient.isConnected()) {
        stop();
        this.locationRequest = locationRequest;
        start();
      } else {
        this.locationRequest = locationRequest;
      }
    }
  }

  @Override
  public final void startUpdates() {
    GallevoLogger.info(TAG, "handleStart",
        "Location request interval " + locationRequest.getInterval() + ", fastest " +
            locationRequest.getFastestInterval() + " power=" + locationRequest.getPriority());
    // Without a client no request is made; the problem is logged, reported through ErrorReporter,
    // and the call returns.
    if (apiClient == null) {
      GallevoLogger.info(TAG, "handleStart",
          "IllegalState: GoogleApiClient null when starting location updates");
      ErrorReporter.log("IllegalState: GoogleApiClient null when starting location updates");
      return;
    }
    GooglePlayHelper.logResultFailure(LocationServices.FusedLocationApi
            .requestLocationUpdates(apiClient, locationRequest, this,
                BackgroundHandler.getLooper()),
        "LocationUpdateManager:requestLocationUpdates");
  }

  @Override
  public final void stopUpdates() {
    // The windows are cleared before the null check, so the smoother starts empty next time even
    // when there is no client.
    speedEstimator.resetWindows();
    if (apiClient == null) {
      GallevoLogger.info(TAG, "handleStop",
          "IllegalState: GoogleApiClient null when stopping location updates");
      ErrorReporter.log("IllegalState: GoogleApiClient null when stopping location updates");
      return;
    }
    GooglePlayHelper.logResultFailure(LocationServices.FusedLocationApi
            .removeLocationUpdates(apiClient, this),
        "LocationUpdateManager:removeLocationUpdates");
    GallevoLogger.info(TAG, "handleStop", "Stopped location updates");
  }

  @Override
  @SuppressLint("NewApi")
  public final void onLocationChanged(Location location) {
    ThreadAsserts.assertOnLooperThread();
    if (!connected) {
      // Ignore fixes arriving after a disconnect
      return;
    }
    long timestamp;
    if (CompatUtils.isJellyBeanMr1OrLater()) {
      // Manually resolve to wallclock. This isn't super precise since it takes us time to get here
      // but its fair.
      timestamp = Clock.convertElapsedToWallTime(location.getElapsedRealtimeNanos() / 1000000);

      long currentTime = Clock.getTimestamp();
      // Rejects a fix that is earlier than the last accepted one or stamped after now. A fix equal
      // to lastFixTime still passes.
      if (timestamp < lastFixTime || timestamp > currentTime) {
        return;
      }
      // Example: with now at 10,000 ms, a fix at 7,500 ms is 2,500 ms old, which is over 2,000, so
      // it is dropped; a fix at 8,000 ms is kept.
      if ((currentTime - timestamp) > 2 * 1000) {
        // This point is too old, drop it.
        return;
      }
      // Set only after every check passes, so a dropped fix never moves the ordering bound.
      lastFixTime = timestamp;
    } else {
      // use the current timestamp since there is no elapsed real time
      timestamp = Clock.getTimestamp();
    }

    // Bearing, accuracy and speed are copied only when the Location reports them, so absent values
    // keep the builder's defaults. Altitude, bearing and accuracy are truncated to int, e.g. 12.9
    // m becomes 12.
    GPS.Builder gpsBuilder = new GPS.Builder();
    gpsBuilder.timestamp = timestamp;
    gpsBuilder.altitude = (int) location.getAltitude();
    gpsBuilder.latitude = location.getLatitude();
    gpsBuilder.longitude = location.getLongitude();
    if (location.hasBearing()) {
      gpsBuilder.course = (int) location.getBearing();
    }
    if (location.hasAccuracy()) {
      gpsBuilder.horizontalAccuracy = (int) location.getAccuracy();
    }
    if (location.hasSpeed()) {
      gpsBuilder.rawSpeed = location.getSpeed();
    }

    GPS gps = gpsBuilder.build();

    // Results reach the store only through the listener the factory method gave the smoother, not
    // from this method.
    speedEstimator.addGps(gps);

    GallevoLogger.debug(TAG, "onLocationChanged", location.toString());
  }

  // Copies the raw fix and adds the smoothed position and the estimated speed.
  static GPS toSmoothedGps(SmoothedGpsPoint smoothed) {
    GPS gps = smoothed.gps;
    GPS.Builder builder = new GPS.Builder();
    builder.timestamp = gps.timestamp;
    builder.altitude = gps.altitude;
    builder.latitude = gps.latitude;
    builder.longitude = gps.longitude;
    builder.course = gps.course;
    builder.horizontalAccuracy = gps.horizontalAccuracy;
    builder.rawSpeed = gps.rawSpeed;
    builder.estimatedSpeed = smoothed.estimatedSpeed;
    builder.smoothedLatitude = smoothed.smoothedLatitude;
    builder.smoothedLongitude = smoothed.smoothedLongitude;
    return builder.build();
  }
}
