/*
 * Runs the reset-connections job. runJob posts work to the background thread, blocks until that
 * work signals it is done, and then returns 0. The posted work gets or creates the SDK instance,
 * restarts detection where needed and flushes the data store. Detection is restarted when the mode
 * is not AUTO_ON, when NoGoogleActivityRecognitionMode has no trip manager running, or when the
 * last recognized activity is missing or older than fifteen minutes.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoDriveDetectionMode;

import java.util.concurrent.TimeUnit;

public final class ResetConnectionsTask {

    @VisibleForTesting
    static final long MAX_ACTIVITY_AGE_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private Context context;
    private final Object lock = new Object();

    public ResetConnectionsTask(Context context) {
        this.context = context;
    }

    public final int runJob() {
        GallevoLogger.debug("ResetConnectionsTask", "runJob", "resetConnectionsTask running", new Object[0]);

        // The post and the wait both happen under lock, and wait() releases it. onDone therefore
        // cannot take the lock and notify until this thread is already waiting, so the notify
        // cannot arrive before the wait and be lost. An interrupt ends the wait early, and 0 is
        // still returned.
        synchronized(this.lock) {
            BackgroundHandler.postDelayed(this.context, new NotifyingRunnable() {
                @Override
                public final void run() {
                    GallevoImpl2 instance = GallevoImpl2.getOrCreateInstance(context);
                    if (instance == null) {
                        return;
                    }
                    GallevoLogger.debug("ResetConnectionsTask", "run", "Reset connections job in progress", new Object[0]);

                    maybeSetupPendingIntents(instance);
                    instance.getDataStore().flush();
                }

                @Override
                public final void onDone() {
                    synchronized(lock) {
                        lock.notify();
                    }
                }
            });
            try {
                lock.wait();
            } catch (InterruptedException ie) {
                // ignore
            }

            return 0;
        }
    }

    private static void maybeSetupPendingIntents(GallevoImpl2 instance) {
        GallevoSharedPreferences store = instance.getAccountStore();
        // Ensure autodetection is active
        if (store.getDriveDetectionMode() == GallevoDriveDetectionMode.AUTO_ON) {
            if (SdkConfigSerializer.getTripStartDetectionMode(store.getSdkConfig().tripDetection) ==
                    TripStartDetectionModeAndroid.NoGoogleActivityRecognitionMode) {
                // In no-activity-recognition mode, a running trip manager already does the
                // detection, so tracking is restarted only when none exists.
                if (instance.getTripManager() != null) {
                    GallevoLogger.debug("ResetConnectionsTask", "maybeSetupPendingIntents",
                            "TripManager in already running in NoGoogleActivityRecognitionMode", new Object[0]);
                } else {
                    GallevoLogger.debug("ResetConnectionsTask", "maybeSetupPendingIntents",
                            "Setting up pending intents to run TripManager in NoGoogleActivityRecognitionMode", new Object[0]);
                    instance.restartTracking();
                }
            } else {
                long currentTimestamp = Clock.getTimestamp();

                DataPoint lastActivity = store.getLastActivity();
                // A stored activity 16 minutes old gives 960000 ms, which is over the 900000 ms
                // limit, so recognition is stopped and tracking is restarted. An activity 10
                // minutes old is left alone. A missing activity always triggers the reset.
                if (lastActivity == null || currentTimestamp - lastActivity.timestamp > MAX_ACTIVITY_AGE_MILLIS) {
                    GallevoLogger.debug("ResetConnectionsTask", "maybeSetupPendingIntents", "No recent recognizedActivity, reconnecting",
                            new Object[0]);

                    // Reset activity recognition
                    instance.getUserActivityManager().stop();

                    // In the location fallback mode, the no-power location manager is stopped as
                    // well, so that restartTracking starts both detectors again.
                    if (SdkConfigSerializer.getTripStartDetectionMode(store.getSdkConfig().tripDetection) ==
                            TripStartDetectionModeAndroid.FallbackNoPowerLocation) {
                        instance.getPowerLocationManager().stop();
                    }
                    instance.restartTracking();
                }
            }
        } else {
            instance.restartTracking();
        }
    }
}
