package com.gallevo.sdk.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Various SDK flags which are derived from Android Manifest's meta-data fields.
 */
public final class ManifestFlags {

    /**
     * Cached result of {@link ManifestFlags#isForegroundAllowed(Context)}.
     */
    private static Boolean foregroundAllowedFlag = null;

    /**
     * Cached value of the upload disabling flag.
     */
    private static Boolean uploadDisabledFlag = null;

    /**
     * Cached proxy URL from the manifest.
     */
    private static String proxyUrl = null;

    /**
     * Flag to enable mock driving with Gallevo.
     * @link{ ManifestFlags#isMockDriveEnabled(Context)}
     */
    private static Boolean mockDriveEnabledFlag = null;

    private static String mockDriveMetaDataKey = "com.gallevo.sdk.testing.enable_mock_drive";

    /**
     * Cached value of the force cleanup flag.
     */
    private static Boolean forceCleanupEnabledFlag = null;

    /**
     * Cached value of the speeding data disabling flag.
     */
    private static Boolean speedingDataDisabledFlag = null;

    /**
     * Reads the foreground disabling flag from the manifest.
     *
     * @param context Context
     *
     * @return false if foreground services are disabled in the manifest, true otherwise.
     */
    public static boolean isForegroundAllowed(Context context) {
        // Read once per process and cached, so later manifest or context changes are ignored.
        if (foregroundAllowedFlag == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                // A null metaData bundle, when the app declares no meta-data, reads as allowed.
                foregroundAllowedFlag = aBundle == null || !aBundle.getBoolean("com.gallevo.sdk.disable_foreground", false);

            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, foreground is treated as allowed.
                foregroundAllowedFlag = true;
            }
        }

        return foregroundAllowedFlag;
    }

    /**
     * Check if uploads are disabled. This flag influences if Gallevo uploads data.
     *
     * @param context Context
     *
     * @return boolean value to denote if upload is disabled or not.
     */
    public static boolean isUploadDisabled(Context context) {
        if (uploadDisabledFlag == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                uploadDisabledFlag = aBundle != null && aBundle.getBoolean("com.gallevo.sdk.disable_upload", false);

            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, uploads stay enabled.
                uploadDisabledFlag = false;
            }
        }

        return uploadDisabledFlag;
    }

    /**
     * Returns the proxy url configured in the manifest.
     *
     * @param context Context
     *
     * @return the proxy url, or null if none is configured.
     */
    static String getProxyUrl(Context context) {
        // A null result is not cached, so the manifest is read again on every call when no URL is
        // configured.
        if (proxyUrl == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                proxyUrl = aBundle == null ? null : aBundle.getString("com.gallevo.sdk.proxy_url", null);
            } catch (PackageManager.NameNotFoundException e) {
                proxyUrl = null;
            }
        }

        return proxyUrl;
    }


    /**
     * Check if mock driving is enabled.
     *
     * @param context Context.
     * @return value denoting if the mock driving is enabled or not.
     */
    public static boolean isMockDriveEnabled(Context context) {
        if (mockDriveEnabledFlag == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                mockDriveEnabledFlag = aBundle != null && aBundle.getBoolean(mockDriveMetaDataKey, false);

            } catch (PackageManager.NameNotFoundException e) {
                mockDriveEnabledFlag = false;
            }
        }

        return mockDriveEnabledFlag;
    }

    /**
     * Check if force cleanup is enabled. Lame-duck data is then deleted even when some of it was
     * not uploaded.
     *
     * @param context Context
     *
     * @return value denoting if force cleanup is enabled or not.
     */
    public static boolean isForceCleanupEnabled(Context context) {
        if (forceCleanupEnabledFlag == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                forceCleanupEnabledFlag = aBundle != null && aBundle.getBoolean("com.gallevo.sdk.force_cleanup", false);

            } catch (PackageManager.NameNotFoundException e) {
                forceCleanupEnabledFlag = false;
            }
        }

        return forceCleanupEnabledFlag;
    }

    /**
     * Check if speeding data is disabled. Event detectors then get no speeding data.
     *
     * @param context Context
     *
     * @return value denoting if speeding data is disabled or not.
     */
    public static boolean isSpeedingDataDisabled(Context context) {
        if (speedingDataDisabledFlag == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle aBundle = ai.metaData;
                speedingDataDisabledFlag = aBundle != null && aBundle.getBoolean("com.gallevo.sdk.disable_speeding_data", false);

            } catch (PackageManager.NameNotFoundException e) {
                speedingDataDisabledFlag = false;
            }
        }

        return speedingDataDisabledFlag;
    }

}
