package com.gallevo.sdk;

import androidx.annotation.Nullable;

/**
 * Callback for a settings check.
 */
public interface GallevoSettingsCallback {
    /**
     * Called when the settings check completes.
     *
     * @param settings the settings errors and warnings found, or null when the SDK is not set up.
     */
    void onComplete(@Nullable GallevoSettings settings);
}
