package com.gallevo.sdk.config;

/**
 * Retries a LocationManager connection. It reconnects the existing client if one remains, or
 * builds a new one through connectClient, which rechecks permission and must run on the looper
 * thread.
 */
final class RetryConnectTask implements Runnable {
    final LocationManager manager;

    RetryConnectTask(LocationManager manager) {
        this.manager = manager;
    }

    public final void run() {
        if (this.manager.apiClient != null) {
            this.manager.apiClient.connect();
        } else {
            this.manager.connectClient();
        }
    }
}
