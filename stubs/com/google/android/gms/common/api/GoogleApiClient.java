package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Play services' GoogleApiClient, the connection to the Play services app. That app
 * cannot run here; the APIs reached through this client do their work through the framework, so
 * connecting succeeds whenever GoogleApiAvailability answers SUCCESS and fails with its code
 * otherwise. As on a device, connect() answers on the main looper.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private ConnectionCallbacks connectionCallbacks;
        private OnConnectionFailedListener connectionFailedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            // The api is ignored, so build() accepts a client with none, which Play services'
            // builder refuses.
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Keeps only the last callbacks given; Play services' builder keeps every one added.
            this.connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            this.connectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private volatile boolean connecting;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = builder.connectionCallbacks;
        this.connectionFailedListener = builder.connectionFailedListener;
    }

    /** The context the client was built with; the APIs use it to reach the framework. */
    public Context getContext() {
        return context;
    }

    /**
     * Connects and then calls onConnected or onConnectionFailed on the main looper. A disconnect
     * before then cancels the answer.
     */
    public void connect() {
        connecting = true;
        final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                if (code == ConnectionResult.SUCCESS) {
                    connected = true;
                    if (connectionCallbacks != null) {
                        connectionCallbacks.onConnected(null);
                    }
                } else if (connectionFailedListener != null) {
                    connectionFailedListener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    /** Connects on the calling thread, without callbacks. */
    public ConnectionResult blockingConnect() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        connected = code == ConnectionResult.SUCCESS;
        return new ConnectionResult(code);
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        // The timeout is ignored, and the answer comes at once.
        return blockingConnect();
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
