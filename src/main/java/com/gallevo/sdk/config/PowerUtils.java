/*
 * Power-state checks, each returning false on releases that lack the underlying API: background
 * restriction and location power save need Pie, and battery saver needs Lollipop.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.VisibleForTesting;

public final class PowerUtils {

    @VisibleForTesting public static Boolean cachedPowerSaveMode = null;

    @VisibleForTesting public static Boolean cachedBackgroundRestricted = null;

    @SuppressLint("NewApi")
    public static boolean isBackgroundRestricted(Context context) {
        // The && short-circuits, so the Pie-only call is never made on older releases.
        return CompatUtils.isPieOrLater()
                && context.getSystemService(ActivityManager.class).isBackgroundRestricted();
    }

    public static boolean isPowerSaveMode(Context context) {
        return CompatUtils.isLollipopOrLater()
                && ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                        .isPowerSaveMode();
    }

    /** Checks if location power save mode is on. */
    @SuppressLint("NewApi")
    public static boolean isLocationPowerSaveMode(Context context) {
        // Any location power save mode other than LOCATION_MODE_NO_CHANGE counts as on.
        return CompatUtils.isPieOrLater()
                && ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                                .getLocationPowerSaveMode()
                        != PowerManager.LOCATION_MODE_NO_CHANGE;
    }
}
