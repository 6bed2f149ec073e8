package com.google.android.gms.location;

import android.location.LocationManager;

/**
 * Stand-in for Play services' LocationRequest. On a device Play services' fused location provider
 * serves these requests; it cannot run here, so FusedLocationProviderApi and SettingsApi hand them
 * on to Android's LocationManager, on the provider that gives the requested priority.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority;
    /** One fix a second, the rate the SDK's drive tracking reads fixes at. */
    private long interval = 1000L;
    /**
     * Play services defaults to a one-hour interval and ten-minute fastest interval; here both are
     * one second.
     */
    private long fastestInterval = 1000L;

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    /**
     * The framework provider for this priority: GPS for high accuracy, the passive provider (fixes
     * others asked for) for no power, the network provider for any other.
     */
    String getProvider() {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }
}
