package com.gallevo.sdk.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

@SuppressLint("ObsoleteSdkInt") public final class CompatUtils {
    public static final String versionDescription;
    
    static {
        // For example, a release build reads "28", and a preview build on API 23 or later reads
        // "28 Q.1".
        String s = "" + Build.VERSION.SDK_INT;
        if (!"REL".equals(Build.VERSION.CODENAME)) {
            s += " "+Build.VERSION.CODENAME;
            if( Build.VERSION.SDK_INT >= 23){
                s += "."+Build.VERSION.PREVIEW_SDK_INT;
            }
        }

        versionDescription = s;
    }
    
    /**
     * @return True if the current SDK is at least the Marshmallow SDK (23) version
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @return True if the current SDK is at least the Oreo SDK (26) version
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * @return True if the current SDK is at least the Ice Cream Sandwich MR1 SDK (15) version
     */
    public static boolean isIceCreamSandwichMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * @return True if the current SDK is at least the Jelly Bean SDK (16) version
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * @return True if the current SDK is at least the Jelly Bean MR1 SDK (17) version
     */
    public static boolean isJellyBeanMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * @return True if the current SDK is at least the Jelly Bean MR2 SDK (18) version
     */
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * @return True if the current SDK is at least the KitKat SDK (19) version
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * @return True if the current SDK is at least the Lollipop SDK (21) version
     */
    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * @return True if the current SDK is at least the Nougat SDK(24) version
     */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * @return True if the current SDK is at least the Pie SDK(28) version
     */
    public static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Starts the given service in the foreground unless foreground services are disabled in the
     * manifest.
     *
     * @param context Context to start service
     * @param intent Intent containing the service to start in foreground.
     *
     * @return Boolean value denoting if foreground service is started. Value will be false if
     * foreground services are disabled in the manifest.
     */
    public static boolean startForegroundSafely(Context context, Intent intent) {
        if (ManifestFlags.isForegroundAllowed(context)) {
            ContextCompat.startForegroundService(context, intent);
            return true;
        }
        return false;
    }

    /**
     * Check if the permission provided is granted by the user. Below API 23 we return true,
     * otherwise we check for the permission using the check permission mechanism.
     *
     * @param context The context
     * @param permission The permission under question.
     * @return true if the permission is granted, false otherwise or if a security exception is thrown.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // The test override bypasses the check only for fine location.
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) &&
                SystemStateMonitor.isTestOverride()) {
            return true;
        }

        try {
            return PermissionChecker.PERMISSION_GRANTED ==
                    PermissionChecker.checkSelfPermission(context, permission);
        }
        catch (SecurityException e) {
            // A SecurityException from the check counts as not granted.
            return false;
        }
    }

    /**
     * Check if a permission is granted. If security exception is thrown, we return false.
     *
     * @param context The context.
     * @param permission The permission under question.
     * @return true if the permission is granted, else false.
     */
    public static boolean checkPermissionSafely(Context context, String permission) {
        try {
            return PermissionChecker.PERMISSION_GRANTED ==
                    PermissionChecker.checkSelfPermission(context, permission);
        }
        catch (SecurityException e) {
            return false;
        }
    }
}
