/*
 * Base class that manages the lifetime of a Google Play services location client; subclasses
 * supply startUpdates and stopUpdates. A client is built and connected only when fine location
 * permission is granted. Connection callbacks post their work to a background handler, where
 * updates begin and the connected flag is set. A stop requested while connecting is held in
 * stopPending and applied once the connection outcome is known. A failed connection is discarded
 * and retried after 60 seconds unless a stop was pending.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public abstract class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Non-null from connectClient until disconnectClient. A non-null client with connected still
     * false means a connect is in progress.
     */
    protected GoogleApiClient apiClient;
    /**
     * Set to true only on the background handler, after startUpdates has run.
     */
    protected boolean connected;
    protected Context appContext;
    /**
     * Set by stop while a connect is in progress. Whichever connection callback runs next consumes
     * it.
     */
    private boolean stopPending;

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    protected LocationManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Clears any earlier deferred stop so it cannot cancel this new connection. Returns false when
     * a client already exists or permission is missing.
     */
    public final boolean start() {
        this.stopPending = false;
        return connectClient();
    }

    /**
     * If a connect is in progress, the stop is deferred through stopPending. With no client at
     * all, start() is tried and the loop runs again. The loop ends when start() returns false, for
     * example when permission is missing.
     */
    public final void stop() {
        // With no client, start builds one, and the next pass finds it still connecting, so the
        // stop is deferred. Calling stop on an idle manager with permission granted therefore
        // opens a connection that is closed once it completes.
        do {
            if (this.apiClient != null && !this.connected) {
                // Still connecting: stop once the connection attempt finishes.
                this.stopPending = true;
                return;
            }
            if (this.apiClient != null) {
                disconnectClient();
                return;
            }
        } while (start());
    }

    /**
     * If a client is connected, it is disconnected directly. If permission is granted but no
     * client is connected, the calling thread blocks until a client without callbacks connects,
     * then disconnects it. Without permission, nothing happens.
     */
    public final void tearDown() {
        if (this.apiClient != null && this.connected) {
            disconnectClient();
        } else if (!CompatUtils.isPermissionGranted(this.appContext, "android.permission.ACCESS_FINE_LOCATION")) {
        } else {
            GallevoLogger.log("LocationManager", "teardown", "Blocking connect for Location Updates");
            if (this.apiClient == null) {
                this.apiClient = new GoogleApiClient.Builder(this.appContext).addApi(LocationServices.API).build();
            }
            // Waits until the connection succeeds or fails. disconnectClient calls stopUpdates
            // only if the client actually connected.
            this.apiClient.blockingConnect();
            disconnectClient();
        }
    }

    /**
     * Must run on the looper thread. Returns false, with no broadcast, when a client already
     * exists. Otherwise the permission state is broadcast even when it is false, and false is
     * returned without building a client.
     */
    final boolean connectClient() {
        ThreadAsserts.assertOnLooperThread();
        if (this.apiClient != null) {
            return false;
        }
        boolean permissionGranted = CompatUtils.isPermissionGranted(this.appContext, "android.permission.ACCESS_FINE_LOCATION");
        Intent intent = new Intent("com.gallevo.sdk.LOCATION_PERMISSION");
        intent.putExtra("LOCATION_PERMISSION_STATE_EXTRA_KEY", permissionGranted);
        BroadcastHelper.getInstance(this.appContext).sendBroadcast(intent);
        if (!permissionGranted) {
            return false;
        }
        this.apiClient = new GoogleApiClient.Builder(this.appContext).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        this.apiClient.connect();
        GallevoLogger.log("LocationManager", "doStart", "Connecting for Location Updates.");
        return true;
    }

    /**
     * Updates are stopped only on a connected client. Both the client and the connected flag are
     * reset, so a later connectClient can build a new client.
     */
    private void disconnectClient() {
        ThreadAsserts.assertOnLooperThread();
        if (this.apiClient != null) {
            if (this.apiClient.isConnected()) {
                stopUpdates();
            }
            this.apiClient.disconnect();
            this.apiClient = null;
            this.connected = false;
            GallevoLogger.log("LocationManager", "doStop", "Stopping Location Updates");
        }
    }

    @MainThread
    public final void onConnected(Bundle bundle) {
        // The work runs later on the background handler, and by then the client may be gone, so
        // the connection is checked again. connected is set after startUpdates, and a pending stop
        // then goes through stop's disconnect branch.
        BackgroundHandler.postDelayed(this.appContext, new Runnable() {
            public final void run() {
                if (LocationManager.this.apiClient != null && LocationManager.this.apiClient.isConnected()) {
                    GallevoLogger.log("LocationManager", "run", "%s : connected for location updates", getClass().getName());
                    LocationManager.this.startUpdates();
                    LocationManager.this.connected = true;
                    if (LocationManager.this.stopPending) {
                        LocationManager.this.stopPending = false;
                        LocationManager.this.stop();
                    }
                }
            }
        });
        // Wakes threads waiting on locationUpdatesLock for the outcome of the connection attempt,
        // whether it succeeded or failed.
        synchronized (GallevoImpl2.locationUpdatesLock) {
            GallevoImpl2.locationUpdatesLock.notifyAll();
        }
    }

    @MainThread
    public final void onConnectionSuspended(int cause) {
        GallevoLogger.log("LocationManager", "onConnectionSuspended", "%s : Connection suspended in location client manager", getClass().getName());
        new RuntimeException(getClass().getName() + ":Connection suspended in location client manager.");
        ErrorReporter.noOp();
    }

    @MainThread
    public final void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
        // On the background handler the failed client is discarded. A pending stop is consumed
        // with no retry; otherwise a RetryConnectTask is scheduled after 60000 ms.
        BackgroundHandler.postDelayed(this.appContext, new Runnable() {
            public final void run() {
                GallevoLogger.log("LocationManager", "run", "%s : Connection to Location client failed: %s", getClass().getName(), connectionResult.toString());
                new RuntimeException(getClass().getName() + ":LocationClient Connection Failed : " + connectionResult.toString());
                ErrorReporter.noOp();
                LocationManager.this.disconnectClient();
                if (LocationManager.this.stopPending) {
                    LocationManager.this.stopPending = false;
                    return;
                }
                BackgroundHandler.postDelayed(LocationManager.this.appContext, new RetryConnectTask(LocationManager.this), 60000L);
            }
        });
        synchronized (GallevoImpl2.locationUpdatesLock) {
            GallevoImpl2.locationUpdatesLock.notifyAll();
        }
    }
}
