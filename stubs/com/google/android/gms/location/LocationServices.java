package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Play services' LocationServices, the entry to its location APIs. Play services
 * cannot run here; these APIs do their work on Android's LocationManager.
 */
public final class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {}
}
