package com.gallevo.sdk;

/**
 * How the SDK detects drives. The names are stored with the configuration, so they must not change.
 */
public enum GallevoDriveDetectionMode {
    /** Drives are detected automatically. */
    AUTO_ON,
    /** Drives are not detected automatically; only manual drives are recorded. */
    AUTO_OFF,
    /**
     * Detection follows the insurance period: automatic during Period 1, off otherwise.
     */
    INSURANCE,
}
