/*
 * Turns passive location broadcasts into a fallback trip start when the SDK is in auto-on mode
 * with the no-power location start mode. Each accepted fix becomes a GPS point and goes to a
 * lazily created speed smoother. The smoother's listener combines each estimate into a point for a
 * displacement tracker. When displacement passes the tracker's threshold and enough points are
 * fast, trip detection runs on the background looper, after starting the trip service if the call
 * came from another thread. Fixes are dropped while a trip is active.
 */
package com.gallevo.sdk.receiver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.config.ActivityHistory;
import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.BaseGallevoReceiver;
import com.gallevo.sdk.config.CompatUtils;
import com.gallevo.sdk.config.DetectionState;
import com.gallevo.sdk.config.NotifyingRunnable;
import com.gallevo.sdk.config.SmoothedGpsPoint;
import com.gallevo.sdk.config.SdkConfigSerializer;
import com.gallevo.sdk.config.ServiceStarter;
import com.gallevo.sdk.config.SpeedSmoother;
import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.TripDisplacementTracker;
import com.gallevo.sdk.config.TripStartDetectionModeAndroid;
import com.gallevo.sdk.config.TripStartReason;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.data.GPS;

import java.util.Iterator;
import java.util.Locale;

public class NoPowerLocationUpdateReceiver extends BaseGallevoReceiver {
    /**
     * Wall-clock time in milliseconds of the last accepted fix; later fixes older than this are
     * dropped, and it is advanced only on the elapsed-realtime branch.
     */
    private long lastLocationTime = 0;

    /**
     * Created on the first fix and then kept on this receiver object, so its smoothing state
     * carries across fixes.
     */
    private SpeedSmoother locationEstimator;
    /**
     * Created from the first smoothed estimate, with that estimate's timestamp as its start.
     */
    private TripDisplacementTracker displacementTracker;

    Context appContext;

    private void handleIntent(Context context, Intent intent) {
        // Saved for the smoother listener and startTripDetection, which have no context of their
        // own.
        appContext = context.getApplicationContext();
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(context);
        if (!isNoPowerFallbackEnabled(prefs)) {
            return;
        }
        // A broadcast without the location extra is ignored.
        final Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }

        // Update the last seen location only when the timestamp is valid.
        long timestamp;
        if (CompatUtils.isJellyBeanMr1OrLater()) {
            // Dividing elapsed realtime in nanoseconds by 1,000,000 gives milliseconds, which the
            // clock then maps to wall time.
            timestamp = location.getElapsedRealtimeNanos() / 1000000L;
            timestamp = Clock.convertElapsedToWallTime(timestamp);

            final long currentTime = Clock.getTimestamp();

            // Rejects fixes that are out of order, in the future or stale. With currentTime
            // 10,000, a fix at 7,500 is 2,500 ms old, over the 2000 ms limit, and is dropped.
            if (timestamp < lastLocationTime || timestamp > currentTime || (currentTime - timestamp) > 2000) {
                return;
            }

            lastLocationTime = timestamp;
        } else {
            // Older platforms give no elapsed timestamp, so the receive time is used and no
            // ordering check applies.
            timestamp = Clock.getTimestamp();
        }

        GPS.Builder gps = new GPS.Builder();
        gps.timestamp = timestamp;
        gps.altitude = (int)location.getAltitude();
        gps.latitude = location.getLatitude();
        gps.longitude = location.getLongitude();
        // Optional fields are set only when the fix carries them; altitude, bearing and accuracy
        // are truncated to int.
        if (location.hasBearing()) {
            gps.course = (int)location.getBearing();
        }
        if (location.hasAccuracy()) {
            gps.horizontalAccuracy = (int)location.getAccuracy();
        }
        if (location.hasSpeed()) {
            gps.rawSpeed = location.getSpeed();
        }
        // Smoothed estimates come back through the listener in getLocationEstimator, which may
        // start trip detection.
        getLocationEstimator().addGps(gps.build());

        GallevoLogger.debug("NoPowerLocationUpdateReceiver", "handleIntent", location.toString());
    }

    @Override
    public final void receive(final Context context, final Intent intent, boolean isTripActive) {
        // Fixes are ignored while a trip is active; only without one is the fix processed.
        if (isTripActive) {
            return;
        }
        handleIntent(context, intent);
    }

    @Override
    public final void receive(final Context context, final Intent intent) {
        // Trip state is looked up here, while the other variant gets it from its caller.
        if (BaseGallevoReceiver.isTripActive(context)) {
            return;
        }
        handleIntent(context, intent);
    }

    final void startTripDetection() {
        // Uses the application context saved by handleIntent, so a fix must have been handled
        // first.
        final GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(appContext);
        // Nothing is requested while a trip is already running; a second request is made only
        // when the first produced no trip.
        if (gallevoImpl2 == null || BaseGallevoReceiver.isTripActive(appContext)) {
            return;
        }
        gallevoImpl2.requestTrip(4, DetectionState.MAYBE_IN_DRIVE,
                null, new ActivityHistory(TripStartReason.NoPowerLocationDisplacement));
        if (!BaseGallevoReceiver.isTripActive(appContext)) {
            gallevoImpl2.requestTrip(4, DetectionState.MAYBE_IN_DRIVE,
                    null, new ActivityHistory(TripStartReason.NoPowerLocationDisplacement));
        }
    }

    private static boolean isNoPowerFallbackEnabled(GallevoSharedPreferences settings) {
        TripStartDetectionModeAndroid tripStartDetectionModeAndroid =
                SdkConfigSerializer.getTripStartDetectionMode(settings.getSdkConfig().tripDetection);
        // Both conditions must hold: auto-on drive detection and the no-power location fallback as
        // the configured start mode.
        final boolean isAutoOn = settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON;
        return isAutoOn &&
                tripStartDetectionModeAndroid == TripStartDetectionModeAndroid.FallbackNoPowerLocation;
    }

    // A trip may start once three points reach an estimated speed of at least 4.0.
    private boolean hasEnoughSpeedPoints() {
        // Reads the tracker's buffered points, so it may only run after the listener has created
        // and fed the tracker.
        Iterator<GPS> iterator = displacementTracker.gpsBuffer.getPoints().iterator();
        int speedPoints = 0;
        while (iterator.hasNext()) {
            // The counter goes up only for points at or above 4.0, and the check succeeds on the
            // third such point, which ends the scan early.
            if (iterator.next().estimatedSpeed >= 4.0 && ++speedPoints > 2) {
                return true;
            }
        }
        // Logged each time displacement alone passed without enough fast points.
        GallevoLogger.info("NoPowerLocationUpdateReceiver", "isMaybeTripStart",
                "Trip not started despite displacement as only %d speed points", speedPoints);
        return false;
    }

    private SpeedSmoother getLocationEstimator() {
        // The smoother is built once and reused on every later call.
        if (locationEstimator == null) {
            locationEstimator = new SpeedSmoother(new SpeedSmoother.SpeedListener() {
                @Override
                public final void onEstimate(final SmoothedGpsPoint processedGps, boolean isWindowPadded) {
                    GPS gps = processedGps.gps;
                    // Copies the raw fields and adds the smoothed speed and position, so the
                    // tracker and the speed check see one combined point.
                    GPS.Builder stitchedGpsBuilder = new GPS.Builder();
                    stitchedGpsBuilder.timestamp = gps.timestamp;
                    stitchedGpsBuilder.altitude = gps.altitude;
                    stitchedGpsBuilder.latitude = gps.latitude;
                    stitchedGpsBuilder.longitude = gps.longitude;
                    stitchedGpsBuilder.course = gps.course;
                    stitchedGpsBuilder.horizontalAccuracy = gps.horizontalAccuracy;
                    stitchedGpsBuilder.rawSpeed = gps.rawSpeed;
                    stitchedGpsBuilder.estimatedSpeed = processedGps.estimatedSpeed;
                    stitchedGpsBuilder.smoothedLatitude = processedGps.smoothedLatitude;
                    stitchedGpsBuilder.smoothedLongitude = processedGps.smoothedLongitude;
                    GPS stitchedGps = stitchedGpsBuilder.build();

                    String message = String.format(Locale.US,
                            "ts=%d, lat=%f, lon=%f, rSpeed=%f, smLat=%f, smLon=%f, estSpeed=%f",
                            stitchedGps.timestamp, stitchedGps.latitude, stitchedGps.longitude,
                            stitchedGps.rawSpeed, stitchedGps.smoothedLatitude,
                            stitchedGps.smoothedLongitude, stitchedGps.estimatedSpeed);
                    GallevoLogger.debug("NoPowerLocationUpdateReceiver", "processEstimatedSpeed", message);

                    if (displacementTracker == null) {
                        displacementTracker = new TripDisplacementTracker(stitchedGps.timestamp);
                    }
                    displacementTracker.addPoint(stitchedGps);
                    // Because of short-circuit evaluation, speed points are counted only when
                    // displacement already passes.
                    final boolean isMaybeTripStart =
                            displacementTracker.isDisplacementAboveThreshold() &&
                            hasEnoughSpeedPoints();
                    if (isMaybeTripStart) {
                        // On the background looper detection runs directly; otherwise the trip
                        // service is started unless enabled, and detection is posted there.
                        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
                            GallevoLogger.info("NoPowerLocationUpdateReceiver", "doTripDetection", "Detected potential auto trip using NoPowerUpdate");
                            startTripDetection();
                        } else {
                            // When the trip service is already enabled it is not started again,
                            // and detection is only posted.
                            if (!ServiceStarter.tripServiceEnabled) {
                                // The trip service is started before detection is posted; onDone
                                // starts it again with another argument when there is still no
                                // instance or trip manager.
                                ServiceStarter.startTripService(appContext, 4);

                                BackgroundHandler.postDelayed(appContext, new NotifyingRunnable() {
                                    @Override
                                    public void run() {
                                        GallevoLogger.info("NoPowerLocationUpdateReceiver", "run", "Detected potential auto trip using NoPowerUpdate");
                                        startTripDetection();
                                    }

                                    @Override
                                    public void onDone() {
                                        GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(appContext);
                                        if (gallevoImpl2 == null || gallevoImpl2.getTripManager() == null) {
                                            ServiceStarter.startTripService(appContext, 3);
                                        }
                                    }
                                });
                            } else {
                                BackgroundHandler.postDelayed(appContext, new Runnable() {
                                    @Override
                                    public void run() {
                                        GallevoLogger.info("NoPowerLocationUpdateReceiver", "run", "Detected potential auto trip using NoPowerUpdate");
                                        startTripDetection();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
        return locationEstimator;
    }
}
