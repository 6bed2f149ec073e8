package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

public final class BatteryUtils {

    /**
     * Logs and stores the power saver state only when it differs from the stored value. Does
     * nothing below API 23 or when the impl or power service is missing.
     */
    public static void maybeLogPowerSaverStatus(Context context) {
        if (CompatUtils.isMarshmallowOrLater()) {
            GallevoImpl2 impl = GallevoImpl2.getOrCreateInstance(context);
            if (impl == null) {
                return;
            }

            PowerManager powerManager = (PowerManager) context.getSystemService(
                    Context.POWER_SERVICE);
            if (powerManager == null) {
                return;
            }

            boolean isPowerSaverOn = powerManager.isPowerSaveMode();

            GallevoSharedPreferences accountStore = impl.getAccountStore();

            // We only want to log the status when the power saver status changes.
            if (isPowerSaverOn != accountStore.isPowerSaverModeOn()) {
                GallevoLogger.always("BatteryUtility",
                        "maybeLogPowerSaverModeStatus",
                        "Power saver mode changed, with current enabled mode set to: "
                                + isPowerSaverOn);
                accountStore.setLastPowerSaverModeStatus(isPowerSaverOn);
            }
        }
    }

    /**
     * Determine whether the device is plugged in to charger
     * @param context Context
     * @return true/false
     */
    public static boolean isPluggedIn(Context context){
        // Passing a null receiver returns the sticky battery intent, which can be null; without
        // it the device counts as not plugged in. Wireless charging does not count as plugged in.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return false;
        }
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        }else if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            return true;
        }
        return false;
    }
}
