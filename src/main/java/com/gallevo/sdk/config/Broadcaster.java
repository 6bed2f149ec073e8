/*
 * Turns trip-end and accident data into intents through DriveIntents and sends them to the
 * receiver class stored in GallevoSharedPreferences; when no class is stored, nothing is sent.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.data.Trip;

public final class Broadcaster {
    public static void sendTripBroadcast(Context context, Trip trip, String driverId) {
        sendBroadcast(context, DriveIntents.driveEndIntent(trip, driverId));
    }

    public static void broadcastAccident(Context context, AccidentInfo info) {
        sendBroadcast(context, DriveIntents.accidentIntent(info));
    }

    // Delivers the intent to the app's registered receiver class, if one is set.
    public static void sendBroadcast(Context context, Intent intent) {
        Class receiverClass = GallevoSharedPreferences.getInstance(context).getAppIntentServiceClass();
        if (receiverClass != null) {
            // setClass makes the intent explicit, so the broadcast is delivered to that one
            // component rather than to every matching receiver.
            intent.setClass(context, receiverClass);
            context.sendBroadcast(intent);
        }
    }
}
