package com.gallevo.sdk;

/**
 * Enum for GallevoOperationResult error codes
 */
public enum GallevoErrorCode {

    /**
     * Error code for android unsupportd Android version
     */
    ANDROID_VERSION_NOT_SUPPORTED,

    /**
     * Error code for Google Play Services unavailable
     */
    GOOGLE_PLAY_SERVICES_UNAVAILABLE,

    /**
     * Error code for Google Play Services update required
     */
    GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,

    /**
     * Error code for invalid sdk key
     */
    INVALID_SDK_KEY,

    /**
     * Error code for invlaid driver id
     */
    INVALID_DRIVER_ID,

    /**
     * Error code for failure because sdk is not set up
     */
    SDK_NOT_SETUP,

    /**
     * Error code for invalid tracking id
     */
    INVALID_TRACKING_ID,

    /**
     * Error code for failure to start manual drive
     */
    NO_MANUAL_DRIVE,

    /**
     * Error code for invalid session id
     */
    INVALID_SESSION_ID,

    /**
     * Error code for accident detection not available for this device
     */
    ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_DEVICE,

    /**
     * Error code for accident detection not enabled for application
     */
    ACCIDENT_DETECTION_NOT_AVAILABLE_FOR_APPLICATION,

    /**
     * Error code for network or connectivity issues to Gallevo API services
     */
    NETWORK_NOT_AVAILABLE,

    /**
     * Error code for setup failure because Location Accuracy is turned off
     */
    LOCATION_ACCURACY_NOT_AVAILABLE,

    /**
     * Error code for generic Gallevo SDK Errors failure to some internal error
     */
    GALLEVO_SDK_ERROR,

    /**
     * Error code for sdk not being torn down
     */
    GALLEVO_SDK_NOT_TORN_DOWN,

    /**
     * Error code for Sdk Setup is in progress
     */
    GALLEVO_SDK_SETUP_IN_PROGRESS,

    /**
     * Error code for Sdk TearDown is in progress
     */
    GALLEVO_SDK_TEAR_DOWN_IN_PROGRESS,

    /**
     * Error code for mock accident event error
     */
    @SuppressWarnings("SpellCheckingInspection")
    MOCK_ACCIDENT_ERROR,

    /**
     * Error code for error in notification provider such as missing values
     */
    @SuppressWarnings("SpellCheckingInspection")
    NOTIFICATION_PROVIDER_ERROR,

    /**
     * Error code for error in uploading gallevo debug info
     */
    @SuppressWarnings("SpellCheckingInspection")
    GALLEVO_DEBUG_UPLOAD_ERROR,

    /**
     * Error code for unsupported operation
     */
    UNSUPPORTED_OPERATION,
}
