/*
 * Reacts to this app's package being replaced by re-checking the SDK setup on the background
 * handler while the broadcast is held open. If the receiver or notification provider class is
 * missing, the SDK is torn down. If the stored config schema is supported, services simply
 * restart. Otherwise the trip service is started and a new authentication response is fetched on
 * the executor, then applied or followed by a teardown. A final background post restarts services
 * and starts the trip service when no trip is running.
 */
package com.gallevo.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.config.AuthenticateResponse;
import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.PublicApiUtils;
import com.gallevo.sdk.config.NotifyingRunnable;
import com.gallevo.sdk.config.SdkConfigSerializer;
import com.gallevo.sdk.config.ServiceStarter;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;
import com.gallevo.sdk.config.GallevoSharedPreferences;

import java.util.concurrent.TimeUnit;

public class GallevoPackageReplacedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
                // goAsync keeps the broadcast pending after onReceive returns, so the posted work
                // is not cut short; the matching finish call sits in onDone.
                final PendingResult pendingResult = goAsync();
                GallevoLogger.info("GallevoPackageReplacedReceiver", "onReceive", "Received package updated intent");
                BackgroundHandler.postDelayed(context, new NotifyingRunnable() {
                    @Override
                    public void run() {
                        final Context applicationContext = context.getApplicationContext();
                        final GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(applicationContext);
                        // A null instance means nothing is checked or started, and the runnable
                        // just ends.
                        if (gallevoImpl2 != null) {
                            final GallevoSharedPreferences gallevoSharedPreferences = gallevoImpl2.getAccountStore();
                            // Both class checks run before any service start, so a broken
                            // integration is torn down rather than restarted.
                            if (!gallevoSharedPreferences.isAppIntentServiceValid()) {
                                GallevoLogger.error("GallevoPackageReplacedReceiver", "checkSdkConfigSchemaVersionAndSetupConnections", "Unable to instantiate GallevoBroadcastReceiver class. Tearing down the sdk.");
                                gallevoImpl2.teardownImpl(context);
                                return;
                            }
                            if (!gallevoSharedPreferences.isNotificationProviderValid(context)) {
                                GallevoLogger.error("GallevoPackageReplacedReceiver", "checkSdkConfigSchemaVersionAndSetupConnections", "Unable to instantiate GallevoNotificationProvider class. Tearing down the sdk.");
                                gallevoImpl2.teardownImpl(context);
                                return;
                            }
                            // A stored config whose schema is supported is reused as it is; any
                            // other schema needs a new authentication response before services
                            // start.
                            if (SdkConfigSerializer.hasSupportedSchemaVersion(gallevoSharedPreferences)) {
                                gallevoImpl2.startServices();
                            } else {
                                GallevoLogger.info("GallevoPackageReplacedReceiver", "checkSdkConfigSchemaVersionAndSetupConnections", "SdkConfig schema version invalid, starting trip service");
                                ServiceStarter.startTripService(context, 4);
                                // The fetch runs as an executor task with zero delay rather than
                                // inside the runnable on the background handler.
                                gallevoImpl2.getExecutor().schedule(new Runnable() {
                                    @Override
                                    public void run() {
                                        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(applicationContext);
                                        String deviceId = PublicApiUtils.getAndroidId(applicationContext);
                                        AuthenticateResponse response = AuthenticateResponse.fetchAuthResponse(
                                                applicationContext, prefs, prefs.getConfiguration(), deviceId);
                                        // Only a response with status 200 is applied; a null
                                        // response or any other status tears the SDK down.
                                        if (response != null && response.statusCode == 200) {
                                            GallevoLogger.info("PublicAPIUtility", "handleSdkConfigSchemaVersionChange", "Sdk config fetched. Setting auth response");
                                            prefs.applyAuthenticateResponse(response);
                                        } else {
                                            GallevoLogger.error("PublicAPIUtility", "handleSdkConfigSchemaVersionChange", "Couldn't fetch sdk config. Tearing down the sdk.");
                                            GallevoImpl2.teardown(applicationContext, null);
                                        }

                                        // Runs after either outcome, back on the background
                                        // handler, and fetches the instance again rather than
                                        // reusing the one captured before the fetch.
                                        BackgroundHandler.postDelayed(applicationContext, new Runnable() {
                                            @Override
                                            public void run() {
                                                GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(applicationContext);
                                                gallevoImpl2.startServices();
                                                // The trip service is started again only when no
                                                // trip is current after services start.
                                                if (gallevoImpl2.getCurrentTrip() == null) {
                                                    ServiceStarter.startTripService(applicationContext, 3);
                                                }
                                            }
                                        });
                                    }
                                }, 0, TimeUnit.SECONDS);
                            }
                        }
                    }

                    @Override
                    public void onDone() {
                        // Releases the pending broadcast result taken by goAsync.
                        pendingResult.finish();
                    }
                });
            }
        }
    }
}
