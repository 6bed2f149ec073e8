/*
 * Connectivity queries built on the system WifiManager and ConnectivityManager, both obtained from
 * the application context. They answer whether Wi-Fi is on, whether the active network is
 * connected, and whether the active network is unmetered.
 */
package com.gallevo.sdk.config;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.DeadSystemException;

import androidx.annotation.NonNull;

public final class NetworkUtils {

    public static boolean isWifiEnabled(final Context context) {
        boolean hasPermission =
                CompatUtils.checkPermissionSafely(
                        context, Manifest.permission.ACCESS_WIFI_STATE);
        // Without ACCESS_WIFI_STATE the method answers true instead of querying.
        if (hasPermission) {
            if (CompatUtils.isNougatOrLater()) {
                try {
                    return checkWifiEnabled(context);
                } catch (Exception exception) {
                    // Comparing the exact class means only DeadSystemException itself becomes
                    // false; any other exception, including subclasses, propagates.
                    if (exception.getClass() == DeadSystemException.class) {
                        // Noop for DeadSystemException
                        return false;
                    } else {
                        // re-throw exception
                        throw exception;
                    }
                }
            }
            // Before Nougat the query runs without any exception handling.
            return checkWifiEnabled(context);
        }
        return true;
    }

    private static boolean checkWifiEnabled(Context context) {
        WifiManager wifi =
                (WifiManager)
                        context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled();
    }

    public static boolean isNetworkConnected(final Context context) {
        final NetworkInfo activeNetwork = getConnectivityManager(context).getActiveNetworkInfo();
        // Having no active network counts as not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isUnmeteredNetwork(final Context context) {
        final ConnectivityManager connectivityManager = getConnectivityManager(context);
        // On Jelly Bean and later the platform's metered flag decides; older releases fall back to
        // classifying the active network type.
        if (CompatUtils.isJellyBeanOrLater()) {
            // Only in Android Jelly Bean (JELLY_BEAN) and later.
            return !connectivityManager.isActiveNetworkMetered();
        }

        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            final int type = activeNetwork.getType();
            boolean unmeteredType =
                    type == ConnectivityManager.TYPE_WIFI
                            || type == ConnectivityManager.TYPE_WIMAX
                            || type == ConnectivityManager.TYPE_ETHERNET;
            // Wi-Fi, WiMAX and Ethernet count as unmetered only while connected; a connected
            // mobile network, for example, gives false.
            return unmeteredType && activeNetwork.isConnected();
        } else {
            return false;
        }
    }

    @NonNull
    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager)
                context.getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
