package com.gallevo.sdk.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 * Moves broadcast handling off the main thread onto the ReceiverDispatcher thread, then runs SDK
 * setup on BackgroundHandler.
 */
public abstract class BaseSetupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Keeps the broadcast alive past onReceive; finish() is called from the dispatched
        // runnable's onDone.
        final PendingResult pendingResult = goAsync();

        final Context appContext = context.getApplicationContext();
        ReceiverDispatcher.post(appContext, new NotifyingRunnable() {
            @Override
            public void run() {
                final Context applicationContext = appContext.getApplicationContext();

                // When verbose is disabled, the event is dropped without setup or processing.
                if (!SdkConfigSerializer.isVerboseEnabled(
                        GallevoSharedPreferences.getInstance(applicationContext))) {
                    return;
                }

                // With a partial trip, setup and handleEvent run later on the background handler.
                // Otherwise processEvent runs right away on the dispatcher thread while setup is
                // posted.
                if (GallevoSharedPreferences.getInstance(appContext).isPartialTripExists()) {
                    if (ServiceStarter.tripServiceEnabled) {
                        BackgroundHandler.postDelayed(applicationContext, new Runnable() {
                            @Override
                            public void run() {
                                SdkInstance.getOrCreateInstance(applicationContext).getCallbackManager().initialize(applicationContext, null);
                                PartialTripFixer.handlePartialTripOnStart(applicationContext);
                                runSetup(applicationContext);
                                handleEvent(applicationContext, intent, isReady(applicationContext));
                            }
                        });
                    } else {
                        // Starts the trip service before posting, so the posted work can find it.
                        ServiceStarter.startTripService(applicationContext, 4);
                        BackgroundHandler.postDelayed(appContext, new NotifyingRunnable() {
                            @Override
                            public void run() {
                                SdkInstance.getOrCreateInstance(applicationContext).getCallbackManager().initialize(applicationContext, null);
                                PartialTripFixer.handlePartialTripOnStart(applicationContext);
                                runSetup(applicationContext);
                                handleEvent(applicationContext, intent, isReady(applicationContext));
                            }

                            @Override
                            public void onDone() {
                                // If SDK has not started then start it.
                                SdkInstance sdk = SdkInstance.getOrCreateInstance(applicationContext);
                                // Retries the start if the posted work still left no trip service.
                                if (sdk == null || sdk.getTripService() == null) {
                                    ServiceStarter.startTripService(applicationContext, 3);
                                }
                            }
                        });
                    }
                } else {
                    BackgroundHandler.postDelayed(appContext, new Runnable() {
                        @Override
                        public void run() {
                            SdkInstance.getOrCreateInstance(appContext).getCallbackManager().initialize(appContext, null);
                            runSetup(applicationContext);
                        }
                    });
                    // Does not wait for the setup posted above.
                    processEvent(applicationContext, intent);
                }
            }

            @Override
            public void onDone() {
                pendingResult.finish();
            }
        });
    }

    protected abstract void processEvent(Context context, Intent intent);
    /**
     * isSdkReady is computed on the background handler right after setup.
     */
    protected abstract void handleEvent(Context context, Intent intent, boolean isSdkReady);

    /**
     * On the background looper, this checks for a live trip service. Elsewhere it can only report
     * the enabled flag.
     */
    protected static boolean isReady(Context context) {
        boolean ready;

        if (Looper.myLooper() == BackgroundHandler.getLooper()) {
            SdkInstance sdk = SdkInstance.getOrCreateInstance(context);
            ready = sdk != null && sdk.getTripService() != null;
        } else {
            // Off the background thread, fall back to whether the trip service is enabled.
            ready = ServiceStarter.tripServiceEnabled;
        }

        return ready;
    }

    /**
     * Can be called repeatedly: location tracking starts only with fine-location permission when
     * not already running, and the trip service is set up only if absent. It returns quietly when
     * there is no SDK instance.
     */
    static void runSetup(Context context) {
        SdkInstance sdk = SdkInstance.getOrCreateInstance(context);
        if (sdk == null) {
            return;
        }

        SystemStateMonitor systemStateMonitor = sdk.getSystemStateMonitor();
        if (LocationUtils.hasFineLocationPermission(context) && !systemStateMonitor.locationMonitor.isRunning()) {
            SdkInstance constructedSdk = SdkInstance.getOrCreateInstance(context);
            if (constructedSdk != null) {
                constructedSdk.setupLocationTracking();
                constructedSdk.setupLocationDependents();
            }
        }

        if (sdk.getTripService() == null) {
            sdk.setupTripService();
        }

        BatteryUtils.maybeLogPowerSaverStatus(context);
    }
}
