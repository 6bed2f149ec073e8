/*
 * Keeps a single elapsed-realtime alarm that sends a broadcast to SetupReceiver. setAlarm cancels
 * any alarm with the same PendingIntent, then sets a new one 365 days out. isSetupAlarmSet reports
 * whether a matching PendingIntent exists.
 */
package com.gallevo.sdk.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.gallevo.sdk.receiver.SetupReceiver;

public final class SetupAlarmManager {
    public static void setAlarm(Context context) {
        AlarmManager alarmManager = getAlarmManager(context);
        PendingIntent setupIntent = getSetupIntent(context);
        // Cancelling first means repeated calls leave one alarm, pushed later each time.
        alarmManager.cancel(setupIntent);
        // The delay of 31536000000 ms is 365 days.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 31536000000L, setupIntent);
        GallevoLogger.log("SetupAlarmManager", "setAlarm", "Setting setupAlarm for 31536000000");
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static PendingIntent getSetupIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SetupReceiver.class), 0);
    }

    public static boolean isSetupAlarmSet(Context context) {
        // With FLAG_NO_CREATE the call returns null instead of creating the intent, so checking
        // does not itself create one.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SetupReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null;
    }
}
