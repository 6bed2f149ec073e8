/*
 * Watches Wi-Fi state, location mode and fine location permission, and notifies a CallbackManager
 * when they are checked. Wi-Fi state is cached in this object and notifies only on change.
 * Location mode and permission are cached in shared preferences and notify on every check. Gaining
 * permission also restarts tracking.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import androidx.annotation.VisibleForTesting;

public final class SystemStateMonitor {
    @VisibleForTesting
    private static boolean testOverride;
    /**
     * The last result of isWifiEnabled, compared only by checkNetworkSetting.
     */
    private boolean wifiEnabled;
    public GallevoSharedPreferences settings;
    private CallbackManager notifier;

    public static boolean isTestOverride() {
        return testOverride;
    }

    public SystemStateMonitor(Context context, GallevoSharedPreferences appSettings, CallbackManager stateNotifier) {
        // Set at construction, so the first checkNetworkSetting notifies only on a real change.
        this.wifiEnabled = NetworkUtils.isWifiEnabled(context);
        this.settings = appSettings;
        this.notifier = stateNotifier;
    }

    public final void checkNetworkSetting(Context context) {
        if (this.wifiEnabled == NetworkUtils.isWifiEnabled(context)) {
            return;
        }
        // The cached and current values differ here, so flipping the flag stores the current one.
        this.wifiEnabled = !this.wifiEnabled;
        this.notifier.notifyChanged(context, null);
    }

    public final void checkLocationMode(Context context) {
        int locationMode = LocationUtils.getLocationMode(context);
        if (this.settings.getLocationModeState() != locationMode) {
            this.settings.setLocationModeState(locationMode);
        }
        // Notifies whether or not the mode changed.
        this.notifier.notifyChanged(context, null);
    }

    public final void checkLocationPermission(Context context) {
        boolean hasFineLocationPermission = LocationUtils.hasFineLocationPermission(context);
        if (this.settings.isLocationPermissionGranted() != hasFineLocationPermission) {
            this.settings.setLocationPermissionState(hasFineLocationPermission);
            // Only a false-to-true change restarts tracking; losing permission just updates the
            // stored state.
            if (this.settings.isLocationPermissionGranted()) {
                GallevoImpl2.getOrCreateInstance(context).restartTracking();
            }
        }
        this.notifier.notifyChanged(context, null);
    }

    @SuppressLint({"inlinedApi"})
    public static boolean isHighAccuracyEnabled(Context context) {
        if (testOverride) {
            return true;
        }
        if (!LocationUtils.hasFineLocationPermission(context)) {
            return false;
        }
        // Requires high-accuracy location mode together with fine location permission.
        return LocationUtils.getLocationMode(context) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
    }
}
