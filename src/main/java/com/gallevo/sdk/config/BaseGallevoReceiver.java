/*
 * Handles each broadcast off the main thread. onReceive keeps the broadcast open with goAsync and
 * hands the work to ReceiverDispatcher's thread, and that runnable's onDone finishes the pending
 * result. The work drops the event unless the stored settings pass the schema check, then splits
 * on whether a partial trip is stored. With one, callback notification, partial-trip handling,
 * setup and the three-argument receive run together on BackgroundHandler, and the trip service is
 * started first if its flag is off. Without one, the two-argument receive runs at once while setup
 * is queued on BackgroundHandler.
 */
package com.gallevo.sdk.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

public abstract class BaseGallevoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync has to be called inside onReceive; the returned PendingResult keeps the
        // broadcast alive after onReceive returns, until finish is called in onDone below.
        final PendingResult pendingResult = goAsync();

        final Context appContext = context.getApplicationContext();
        // Only the application context is passed on, because this work runs after the onReceive
        // call has returned.
        ReceiverDispatcher.post(appContext, new NotifyingRunnable() {
            @Override
            public void run() {
                final Context applicationContext = appContext.getApplicationContext();

                // Without stored settings of schema version 2 or later, the event is dropped
                // without setup or processing.
                if (!SdkConfigSerializer.hasSupportedSchemaVersion(
                        GallevoSharedPreferences.getInstance(applicationContext))) {
                    return;
                }

                // With a partial trip, setup and receive(.., isTripActive) run later on the background
                // handler. Otherwise receive(Context, Intent) runs right away on the dispatcher thread while setup is
                // posted.
                if (GallevoSharedPreferences.getInstance(appContext).isPartialTripExists()) {
                    // Both branches queue the same steps in the same order: notify callbacks,
                    // handle the partial trip, run setup, then deliver. Because of that order,
                    // isTripActive is evaluated after setup has had its chance to refresh the
                    // activity mode.
                    if (ServiceStarter.tripServiceEnabled) {
                        BackgroundHandler.postDelayed(applicationContext, new Runnable() {
                            @Override
                            public void run() {
                                GallevoImpl2.getOrCreateInstance(applicationContext).getCallbackManager().notifyChanged(applicationContext, null);
                                PartialTripFixer.handlePartialTripOnStart(applicationContext);
                                runSetup(applicationContext);
                                receive(applicationContext, intent, isTripActive(applicationContext));
                            }
                        });
                    } else {
                        // The service is started before the work is queued. The work's onDone
                        // calls startTripService again, with another argument, if the SDK still
                        // has no trip manager.
                        ServiceStarter.startTripService(applicationContext, 4);
                        BackgroundHandler.postDelayed(appContext, new NotifyingRunnable() {
                            @Override
                            public void run() {
                                GallevoImpl2.getOrCreateInstance(applicationContext).getCallbackManager().notifyChanged(applicationContext, null);
                                PartialTripFixer.handlePartialTripOnStart(applicationContext);
                                runSetup(applicationContext);
                                receive(applicationContext, intent, isTripActive(applicationContext));
                            }

                            @Override
                            public void onDone() {
                                // If SDK has not started then start it.
                                GallevoImpl2 sdk = GallevoImpl2.getOrCreateInstance(applicationContext);
                                if (sdk == null || sdk.getTripManager() == null) {
                                    ServiceStarter.startTripService(applicationContext, 3);
                                }
                            }
                        });
                    }
                } else {
                    BackgroundHandler.postDelayed(appContext, new Runnable() {
                        @Override
                        public void run() {
                            GallevoImpl2.getOrCreateInstance(appContext).getCallbackManager().notifyChanged(appContext, null);
                            runSetup(applicationContext);
                        }
                    });
                    // This runs on the dispatcher thread right away, so it can complete before the
                    // setup queued just above has run.
                    receive(applicationContext, intent);
                }
            }

            @Override
            public void onDone() {
                pendingResult.finish();
            }
        });
    }

    protected abstract void receive(Context context, Intent intent);
    /**
     * isTripActive is computed on the background handler right after setup.
     */
    protected abstract void receive(Context context, Intent intent, boolean isTripActive);

    /**
     * On the BackgroundHandler looper, returns true only when an SDK instance exists and has a
     * trip manager. On any other thread it returns ServiceStarter.tripServiceEnabled without
     * looking at the SDK.
     */
    protected static boolean isTripActive(Context context) {
        boolean active;

        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
            GallevoImpl2 sdk = GallevoImpl2.getOrCreateInstance(context);
            active = sdk != null && sdk.getTripManager() != null;
        } else {
            // Off the background thread, fall back to whether the trip service is enabled.
            active = ServiceStarter.tripServiceEnabled;
        }

        return active;
    }

    /**
     * Does nothing if no SDK instance comes back. Otherwise it rechecks location permission only
     * when fine location is held but the settings still record it as not granted, refreshes
     * activity mode only while there is no trip manager, and then logs the power-saver status.
     */
    static void runSetup(Context context) {
        GallevoImpl2 sdk = GallevoImpl2.getOrCreateInstance(context);
        if (sdk == null) {
            return;
        }

        SystemStateMonitor systemStateMonitor = sdk.getSystemStateMonitor();
        if (LocationUtils.hasFineLocationPermission(context) && !systemStateMonitor.settings.isLocationPermissionGranted()) {
            systemStateMonitor.checkLocationPermission(context);
        }

        if (sdk.getTripManager() == null) {
            sdk.refreshActivityMode();
        }

        BatteryUtils.maybeLogPowerSaverStatus(context);
    }
}
