package com.gallevo.sdk.config;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the enabled event detectors out of the event-detection settings.
 */
public final class EventConfigs {

    /**
     * The detectors of the settings' detector map (v3Config), in no particular order; empty when
     * the settings or the map are missing.
     */
    public static List<EnabledEventDetector> getEnabledEventDetectors(
            @Nullable EventDetectionSdkConfig config) {
        // A new list is built on each call, so callers can change it without touching the
        // settings' map. Map values holding the same detector appear more than once.
        List<EnabledEventDetector> detectors = new ArrayList<>();
        if (config != null && config.v3Config != null
                && config.v3Config.enabledDetectorsMap != null) {
            detectors.addAll(config.v3Config.enabledDetectorsMap.values());
        }
        return detectors;
    }
}
