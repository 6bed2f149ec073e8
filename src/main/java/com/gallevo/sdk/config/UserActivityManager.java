package com.gallevo.sdk.config;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.gallevo.sdk.receiver.UserActivityReceiver;

//------------------------------------------------------------------------------
// Class to manage user activity updates from the ActivityRecognition service.
//------------------------------------------------------------------------------
public final class UserActivityManager
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "UserActivityManager";
    public Context appContext;
    boolean started = false;
    private boolean stopPending;
    public boolean activityUpdatesActive;
    public GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;

    public UserActivityManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Marks the manager as wanted and clears any queued stop, so a start issued while a connect is
     * in flight cancels an earlier stop request.
     */
    public final boolean start() {
        started = true;
        stopPending = false;
        return startActivityUpdates();
    }

    public final void stop() {
        // While started but not yet registered, the stop is deferred; onConnected sees
        // stopPending and calls stop again once updates are active.
        if (started && !activityUpdatesActive) {
            // Updates are still connecting: queue the stop to run once the
            // connection completes.
            stopPending = true;
            return;
        }
        started = false;
        // With no client at all, a client is still built and connected so that the queued stop
        // runs against a connected client; started is set back to true so the deferral branch
        // applies.
        if (googleApiClient == null) {
            // No client exists: connect one with a pending stop, so that it is
            // stopped as soon as it is connected.
            stopPending = true;
            started = true;
            startActivityUpdates();
            return;
        }
        // do the stop
        stopActivityUpdates();
    }

    /**
     * Returns false without doing anything when a client already exists, so repeated starts never
     * create a second connection.
     */
    final boolean startActivityUpdates() {
        if (googleApiClient != null) {
            return false;
        }
        ThreadAsserts.assertOnLooperThread();
        // Build a GoogleApiClient to connect to the ActivityRecognition service
        googleApiClient =
            new GoogleApiClient.Builder(appContext)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Initiate connection
        googleApiClient.connect();
        GallevoLogger.log(TAG, "doStartActivityUpdates", "Connecting for Activity Updates");

        return true;
    }

    public final void stopActivityUpdates() {
        if (googleApiClient == null) {
            return;
        }
        ThreadAsserts.assertOnLooperThread();

        // Updates can only be removed from a connected client; the cached intent is dropped so the
        // next registration builds it again.
        if (googleApiClient.isConnected()) {
            // Unregister activity updates from the ActivityRecognition service
            PendingResult<Status> statusPendingResult =
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                    googleApiClient, getActivityPendingIntent());
            GooglePlayHelper.logResultFailure(statusPendingResult,
                                              "UserActivityManager.removeActivityUpdates");
            pendingIntent = null;
        }
        googleApiClient.disconnect();
        // Clearing the client lets the next startActivityUpdates build a fresh one, and tells the
        // posted callbacks that updates were torn down.
        googleApiClient = null;

        activityUpdatesActive = false;
        GallevoLogger.log(TAG, "doStopActivityUpdates", "Stopping Activity Updates");
    }

    //
    //  ConnectionCallbacks
    //
    @Override
    public final void onConnected(Bundle connectionHint) {
        // Callback work is moved to the background handler, where the null and isConnected checks
        // guard against a stop that ran between the callback and this runnable.
        BackgroundHandler.postDelayed(appContext, new Runnable() {
            @Override
            public void run() {
                // If found null or not connected, activity updates have either not yet been setup,
                // or they have been removed due to disconnection.
                if (googleApiClient == null) {
                    return;
                }

                if (!googleApiClient.isConnected()) {
                    return;
                }

                GallevoLogger.log(TAG, "run", "%s : connected for activity updates",
                                         this.getClass().getName());
                // Register for user activity updates once a minute with the ActivityRecognition
                // service
                // Requests an update every 60000 ms, that is once a minute, delivered to
                // UserActivityReceiver through the shared pending intent.
                PendingResult<Status> result =
                    ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                        googleApiClient,
                        Constants.MILLISECOND_PER_MINUTE,
                        getActivityPendingIntent());
                GooglePlayHelper.logResultFailure(result,
                                                  "UserActivityManager.requestActivityUpdates");

                activityUpdatesActive = true;

                // A stop that arrived while connecting is carried out now that
                // activityUpdatesActive is true, so stop takes the direct path.
                if (stopPending) {
                    stopPending = false;
                    stop();
                }
            }
        });
        // Wakes threads waiting on activityUpdatesLock whether the connection succeeded or not.
        synchronized (GallevoImpl2.activityUpdatesLock) {
            GallevoImpl2.activityUpdatesLock.notifyAll();
        }
    }

    //
    //  OnConnectionFailedListener
    //

    @Override
    public final void onConnectionFailed(@NonNull final ConnectionResult result) {
        BackgroundHandler.postDelayed(appContext, new Runnable() {
            @Override
            public void run() {
                GallevoLogger.log(TAG, "run", this.getClass().getName() +
                    ": Connection to UserActivity services failed: " + result.toString());
                new RuntimeException("Activity Detector Connection Failed - " +
                                     result.toString());
                ErrorReporter.noOp();
                // The failed client is torn down first so a later retry can build a new one.
                stopActivityUpdates();
                // If stop was called before connect fails - then ignore this error
                if (stopPending) {
                    stopPending = false;
                    return;
                }

                // If failed, queue a retry to occur after 60 seconds
                BackgroundHandler.postDelayed(appContext, new Runnable() {
                    @Override
                    public void run() {
                        // only start it again, if someone hasn't tried to stop it.
                        if (started) {
                            // Retries one minute later only if the manager is still started; a
                            // stop in between cancels the retry.
                            startActivityUpdates();
                        }
                    }
                }, Constants.MILLISECOND_PER_MINUTE);
            }
        });

        synchronized (GallevoImpl2.activityUpdatesLock) {
            GallevoImpl2.activityUpdatesLock.notifyAll();
        }
    }

    @Override
    public final void onConnectionSuspended(final int cause) {
        GallevoLogger.log(TAG, "onConnectionSuspended",
                             "%s: Connection suspended in user activity manager.",
                             UserActivityManager.class.getName());
        new RuntimeException("ActivityRecognition client Suspended");
        ErrorReporter.noOp();
    }

    private PendingIntent getActivityPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(appContext, UserActivityReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same broadcast intent each time,
            // which lets removeActivityUpdates match the one used to register.
            pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent,
                                                       PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }
}
