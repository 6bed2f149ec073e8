/*
 * Turns activity recognition results into stored and delivered activities and, when a vehicle is
 * likely, into a trip request. An evaluation step stores the result, compares its in-vehicle
 * confidence with the previously stored activity and checks for high-accuracy location, then packs
 * the outcome into an ActivityDecision. The decision is acted on on the background looper. During
 * a trip the activity is broadcast. When a recent vehicle and precise location coincide, a trip is
 * requested. In every case the activity is delivered to the data store. Work that arrives off the
 * looper is posted there, and the trip service is started first when a trip is likely.
 */
package com.gallevo.sdk.receiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.AnyThread;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.config.ActivityHistory;
import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.BaseGallevoReceiver;
import com.gallevo.sdk.config.BroadcastHelper;
import com.gallevo.sdk.config.CompatUtils;
import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.DetectionState;
import com.gallevo.sdk.config.LocationUtils;
import com.gallevo.sdk.config.NotifyingRunnable;
import com.gallevo.sdk.config.SdkConfigSerializer;
import com.gallevo.sdk.config.ServiceStarter;
import com.gallevo.sdk.config.SystemStateMonitor;
import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.TripStartDetectionModeAndroid;
import com.gallevo.sdk.config.TripStartReason;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.data.RecognizedActivity;

public class UserActivityReceiver extends BaseGallevoReceiver {
    /**
     * Snapshot carried from evaluateActivity to processActivityDecision, possibly across threads;
     * when isValid is false every other field is null or false and nothing more happens.
     */
    final class ActivityDecision {
        boolean isValid;
        RecognizedActivity previousActivity;
        RecognizedActivity currentActivity;
        boolean isRecentVehicle;
        boolean hasPreciseLocation;

        ActivityDecision(boolean isValid, RecognizedActivity previousActivity,
                         RecognizedActivity currentActivity, boolean isRecentVehicle,
                         boolean hasPreciseLocation) {
            this.isValid = isValid;
            this.previousActivity = previousActivity;
            this.currentActivity = currentActivity;
            this.isRecentVehicle = isRecentVehicle;
            this.hasPreciseLocation = hasPreciseLocation;
        }
    }

    /**
     * Runs on the background looper, either directly or posted, and re-reads the trip state, so a
     * trip that started after evaluation turns a would-be request into a broadcast.
     */
    private void processActivityDecision(final Context context, final ActivityDecision decision) {
        if (BaseGallevoReceiver.isTripActive(context)) {
            broadcastActivity(context, decision.currentActivity);
        } else if (decision.hasPreciseLocation && decision.isRecentVehicle) {
            GallevoLogger.info("UserActivityReceiver", "maybeStartTrip", "Detected potential auto trip");
            recordGoogleActivityTrip(context, decision.previousActivity, decision.currentActivity);
        }
        // Delivery happens whichever branch was taken, including when neither applied.
        deliverActivity(context, decision.currentActivity);
    }

    @Override
    public final void receive(final Context context, final Intent intent, boolean isTripActive) {
        final Context appContext = context.getApplicationContext();
        final GallevoSharedPreferences settings = GallevoSharedPreferences.getInstance(appContext);
        // This path extracts and converts the result itself, and hands off to the other receive
        // only when recognition is enabled and no trip is active, where extraction is repeated.
        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // The stamp is read and discarded; Clock.reset() follows before the activity is
        // built.
        result.getTime();
        Clock.reset();
        final RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(result);
        // With recognition disabled the activity is still stored and delivered, but it is never
        // broadcast or used for a trip.
        if (!isActivityRecognitionEnabled(settings)) {
            storeActivity(appContext, activity);
            deliverActivity(appContext, activity);
            return;
        }
        // While a trip is active, the activity is stored, broadcast and delivered without evaluating a
        // trip start.
        if (isTripActive) {
            storeActivity(appContext, activity);
            broadcastActivity(context, activity);
            deliverActivity(appContext, activity);
            return;
        }
        receive(context.getApplicationContext(), intent);
    }

    @Override
    public final void receive(final Context context, final Intent intent) {
        // Evaluation already stores the activity; when recognition is disabled it also delivers
        // the activity and returns an invalid decision.
        final ActivityDecision decision = evaluateActivity(context, intent);

        if (!decision.isValid) {
            return;
        }

        // On the background looper the decision is acted on at once; from any other thread it is
        // posted.
        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
            processActivityDecision(context, decision);
        } else {
            // This is the same test as the trip request branch in processActivityDecision, so the
            // trip service is started ahead only when a request is likely.
            if (decision.isRecentVehicle && !BaseGallevoReceiver.isTripActive(context) &&
                    decision.hasPreciseLocation) {

                ServiceStarter.startTripService(context, 4);
                BackgroundHandler.postDelayed(context, new NotifyingRunnable() {
                    @Override
                    public void run() {
                        processActivityDecision(context, decision);
                    }

                    @Override
                    public void onDone() {
                        // If there is still no instance or trip manager after the posted work, the
                        // trip service is started again with a different argument.
                        GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(context);
                        if (gallevoImpl2 == null || gallevoImpl2.getTripManager() == null) {
                            ServiceStarter.startTripService(context, 3);
                        }
                    }
                });
            } else {
                BackgroundHandler.postDelayed(context, new Runnable() {
                    @Override
                    public void run() {
                        processActivityDecision(context, decision);
                    }

                });
            }
        }
    }

    @SuppressLint("InlinedApi")
    @AnyThread
    private ActivityDecision evaluateActivity(final Context context, final Intent intent) {
        final GallevoSharedPreferences settings = GallevoSharedPreferences.getInstance(context);
        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        result.getTime();
        Clock.reset();

        final RecognizedActivity activity = RecognizedActivity.fromActivityRecognitionResult(result);
        if (!isActivityRecognitionEnabled(settings)) {
            storeActivity(context, activity);
            deliverActivity(context, activity);
            return new ActivityDecision(false, null, null, false, false);
        }
        // The previous activity must be read before storeActivity replaces it; in the other order
        // the current activity would be compared with itself.
        final RecognizedActivity previousActivity = settings.getLastActivity();
        final boolean isRecentVehicle = isRecentVehicleActivity(activity, previousActivity);
        storeActivity(context, activity);

        final boolean hasPreciseLocation = hasPreciseLocation(context);
        return new ActivityDecision(true, previousActivity, activity,
                isRecentVehicle, hasPreciseLocation);
    }

    @AnyThread
    private static boolean isRecentVehicleActivity(final RecognizedActivity activity,
                                                   final RecognizedActivity previousActivity) {
        // Staleness is judged by the time the activity was generated in our system
        if (Clock.getTimestamp() - activity.generatedAtTimestamp > 120000L) {
            return false;
        }

        int currentInVehicleConfidence = activity.getInVehicleConfidence();
        // A single event with an in-vehicle confidence of 48 or more is enough on its own.
        if (currentInVehicleConfidence >= 48) {
            return true;
        }

        // Otherwise two events are needed: a previous one that exists, is not newer than the
        // current one and is less than 300 seconds older.
        if (previousActivity == null ||
                previousActivity.generatedAtTimestamp > activity.generatedAtTimestamp ||
                activity.generatedAtTimestamp - previousActivity.generatedAtTimestamp >=
                        300000L) {
            return false;
        }
        // Example: a current 40 and a previous 45 give 40 × 2 + 45 = 125, at least 120, so the
        // pair counts; a current 30 with a previous 50 gives 110, which does not.
        int previousInVehicleConfidence = previousActivity.getInVehicleConfidence();
        // A previous confidence of -1 ends the check with false.
        if (previousInVehicleConfidence == -1) {
            return false;
        }

        // Weighted sum of the in-vehicle confidences of two consecutive events.
        return currentInVehicleConfidence * 2 + previousInVehicleConfidence >=
                120;
    }

    private static void recordGoogleActivityTrip(Context context,
                                                 RecognizedActivity previousActivity,
                                                 RecognizedActivity currentActivity) {
        // Nothing is requested when no instance is available.
        final GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(context);
        if (gallevoImpl2 != null) {
            ActivityHistory activityHistory = new ActivityHistory(TripStartReason.GoogleActivity,
                    previousActivity, currentActivity);
            gallevoImpl2.requestTrip(4,
                    DetectionState.MAYBE_IN_DRIVE, null, activityHistory);
            if (gallevoImpl2.getTripManager() == null) {
                gallevoImpl2.requestTrip(4,
                        DetectionState.MAYBE_IN_DRIVE, null, activityHistory);
            }
            // Stamped only when the requests left a current trip.
            if (gallevoImpl2.getTripManager() != null) {
                gallevoImpl2.getTripManager().vehicleActivityTimestamp =
                        currentActivity.generatedAtTimestamp;
            }
        }
    }

    private static void broadcastActivity(final Context context,
                                          final RecognizedActivity activity) {
        // The recognized activity is sent as the extra under DATA_POINT_EXTRA_KEY through the
        // SDK's broadcast helper.
        final Intent intent = new Intent("com.gallevo.sdk.RecognizedActivity")
                .putExtra("DATA_POINT_EXTRA_KEY", activity);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    @AnyThread
    private static boolean isActivityRecognitionEnabled(GallevoSharedPreferences settings) {
        // Enabled in auto-on mode unless the trip start detection mode disables it.
        final boolean isAutoOn = settings.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON;

        return isAutoOn &&
                SdkConfigSerializer.getTripStartDetectionMode(settings.getSdkConfig().tripDetection)
                        != TripStartDetectionModeAndroid.NoGoogleActivityRecognitionMode;
    }

    @AnyThread
    private static void storeActivity(final Context context, final RecognizedActivity activity) {
        // keep 100% tilting confidence events out of our hands.
        if (activity.getTiltingConfidence() != 100) {
            // A skipped event leaves the earlier stored activity in place, so the next evaluation
            // compares against that one.
            GallevoSharedPreferences.getInstance(context).setLastActivity(activity);
        }
    }

    @AnyThread
    private void deliverActivity(final Context context, final RecognizedActivity activity) {
        // Forwarding runs on the background looper, either directly or through a post.
        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
            forwardActivity(context, activity);
        } else {
            BackgroundHandler.postDelayed(context, new Runnable() {
                @Override
                public void run() {
                    forwardActivity(context, activity);
                }
            });
        }
    }

    private static void forwardActivity(final Context context, final RecognizedActivity activity) {
        final GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(context);
        if (gallevoImpl2 == null) {
            return;
        }
        DataStore dataStore = gallevoImpl2.getDataStore();
        // Each delivered activity is saved, and the store is flagged dirty.
        dataStore.save(activity);
        dataStore.setDirty(true);
    }

    @SuppressLint("InlinedApi")
    private static boolean hasPreciseLocation(final Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        // Without fine location permission the mode stays off, so the result is false unless the
        // test override is set.
        if (CompatUtils.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            locationMode = LocationUtils.getLocationMode(context);
        }
        // location mode high accuracy is true
        return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || SystemStateMonitor.isTestOverride();
    }
}
