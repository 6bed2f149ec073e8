package com.gallevo.sdk.config;

/**
 * Wire codes of the settings errors and warnings in the settings JSON.
 */
public enum SettingsEvent {
    PowerSaverMode(0),

    BackgroundRestriction(1),

    LocationPermission(2),

    PlayServicesConnectionError(3),

    LocationSettings(4),

    WifiScanning(5),
    /**
     * The codes are given explicitly, so reordering the constants does not change what is written.
     */
    ;

    public final int value;

    SettingsEvent(int value) {
        this.value = value;
    }
}
