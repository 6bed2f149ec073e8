package com.gallevo.sdk.config;

/**
 * Notified when a GIS grid is not found in the local cache and has to be fetched.
 */
public final class GisCacheMonitor {
    /**
     * Only writes a debug log line; it keeps no count, so nothing here records how often misses
     * happen.
     */
    public static void onCacheMiss() {
        GallevoLogger.debug("GisCacheMonitor", "onCacheMiss", "Gis grid not in cache");
    }
}
