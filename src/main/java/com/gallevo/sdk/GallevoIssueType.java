package com.gallevo.sdk;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * The {@link GallevoSettings} instance returned by setup contains a list of {@link GallevoIssueType}s.
 * Each {@link GallevoIssueType} highlights an issue that can limit the functionality of the Gallevo SDK.
 *
 **/
public enum GallevoIssueType {
    /**
     * Issue that indicates that battery saver mode is enabled; and collection of critical data will be limited.
     **/
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    POWER_SAVER_MODE_ENABLED,
    /**
     * Issue that indicates that background restriction is enabled and the SDK won't be able to collect data in the background.
     **/
    @TargetApi(Build.VERSION_CODES.P)
    BACKGROUND_RESTRICTION_ENABLED,
    /**
     * Issue that indicates that location permission is denied and precise location data isn't collected.
     **/
    LOCATION_PERMISSION_DENIED,
    /**
     * Issue that indicates that GoogleApiClient connection was unable to retrieve location settings because of a settings issue;
     * to resolve which precise location data collection will be disabled.
     **/
    LOCATION_SETTINGS_ERROR,
    /**
     * Issue that indicates that user has disabled WiFi scanning option; which is required to accurately detect when the driver leaves a driving-spot.
     **/
    WIFI_SCANNING_DISABLED,
    /**
     * Issue that indicates that the GoogleApiClient is unable to connect with Google Play services;
     * so precise location data shall be disabled to disable drive detection.
     **/
    GOOGLE_PLAY_CONNECTION_ERROR,
    /**
     * Issue that indicates google play needs to be updated.
     **/
    GOOGLE_PLAY_SETTINGS_ERROR,
}
