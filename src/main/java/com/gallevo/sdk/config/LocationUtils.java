/*
 * Reads the device location mode and whether fine location permission is granted. On KitKat and
 * later the mode comes straight from the secure LOCATION_MODE setting; on older releases it is
 * derived from which providers the LOCATION_PROVIDERS_ALLOWED setting lists.
 */
package com.gallevo.sdk.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

public final class LocationUtils {
    @VisibleForTesting public static Integer cachedLocationMode = null;

    @VisibleForTesting public static Boolean cachedLocationServicesEnabled = null;

    /**
     * Function to get the location mode of the device.
     *
     * @param context Context to perform the check in.
     * @return The location mode for the device
     */
    @SuppressLint("InlinedApi")
    public static int getLocationMode(final Context context) {
        if (CompatUtils.isKitKatOrLater()) {
            try {
                final ContentResolver cResolver = context.getContentResolver();
                return Settings.Secure.getInt(cResolver, Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting is reported as 0 rather than thrown.
                return 0;
            }
        } else {
            final String providerStr =
                    Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            // A null or empty provider list also gives 0.
            if (TextUtils.isEmpty(providerStr)) {
                return 0;
            }

            // Plain substring checks on the list: "gps,network" contains both names and yields
            // high accuracy, "gps" alone yields sensors only, and "network" alone yields battery
            // saving.
            final boolean gpsTurnedOn = providerStr.contains(LocationManager.GPS_PROVIDER);
            final boolean networkTurnedOn =
                    providerStr.contains(LocationManager.NETWORK_PROVIDER);
            if (gpsTurnedOn && networkTurnedOn) {
                return Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
            } else if (gpsTurnedOn) {
                return Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
            } else if (networkTurnedOn) {
                return Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
            }
        }
        // Reached only on older releases when the list names neither provider.
        return 0;
    }

    public static boolean hasFineLocationPermission(Context context) {
        // Delegates to CompatUtils.isPermissionGranted with ACCESS_FINE_LOCATION.
        return CompatUtils.isPermissionGranted(
                context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
