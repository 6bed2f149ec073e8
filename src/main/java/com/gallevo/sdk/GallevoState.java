package com.gallevo.sdk;

/**
 * The current state of the SDK, returned by {@link Gallevo#getGallevoState(Context)}.
 */
public class GallevoState {
    /**
     * The configuration the SDK was set up with.
     */
    public GallevoConfiguration gallevoConfiguration;

    /**
     * Whether the SDK is running as a foreground service.
     */
    public boolean isForegroundService;

    /**
     * Whether a drive is in progress.
     */
    public boolean isDriveInProgress;
}
