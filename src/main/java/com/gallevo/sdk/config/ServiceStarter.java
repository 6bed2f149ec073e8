/*
 * Starts the SDK's three Android services with intents that carry the caller's command code under
 * "calledFrom". The trip and file uploader services go through CompatUtils.startForegroundSafely,
 * while GallevoService is started with a plain startService call.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.AnyThread;

import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.services.FileUploaderService;
import com.gallevo.sdk.services.TripService;
import com.gallevo.sdk.services.GallevoService;

public final class ServiceStarter {
    /**
     * Whether the trip service was last started with a command other than 3
     */
    public static boolean tripServiceEnabled = false;

    public static void startGallevoService(Context context) {
        // On Oreo and later this does nothing, so GallevoService is started only on older
        // releases.
        if (!CompatUtils.isOreoOrLater()) {
            // The command is fixed at 1 for this service.
            int command = 1;
            GallevoLogger.log("GallevoServiceManager", "startGallevoService", "Starting gallevo service with command %d", command);

            Intent intent = new Intent(context, GallevoService.class).putExtra("calledFrom", command);
            context.startService(intent);
        }
    }

    @AnyThread
    public static void startFileUploaderService(Context context, int command, GallevoNotificationContainer notificationContainer) {
        GallevoLogger.log("GallevoServiceManager", "startFileUploaderService", "Starting FileUploader service for file upload");

        Intent intent = new Intent(context, FileUploaderService.class).putExtra("calledFrom", command);
        // The notification id and notification are attached only when a container is given;
        // otherwise the intent carries the command alone.
        if (notificationContainer != null) {
            intent.putExtra("gallevoNotificationId", notificationContainer.getId());
            intent.putExtra("gallevoNotification", notificationContainer.getNotification());
        }

        CompatUtils.startForegroundSafely(context, intent);
    }

    public static boolean startTripService(Context context, int command) {
        GallevoLogger.log("GallevoServiceManager", "startTripService", "Starting trip service with command %d", command);

        GallevoSharedPreferences gallevoSharedPreferences = GallevoSharedPreferences.getInstance(context);
        // The class name, not the class, goes into the intent, and only when one is stored.
        Class notificationProviderClass = gallevoSharedPreferences.getNotificationProviderClass();
        Intent intent = new Intent(context, TripService.class).putExtra("calledFrom", command);
        if (notificationProviderClass != null) {
            intent.putExtra("notificationProviderClassName", notificationProviderClass.getName());
        }
        boolean started = CompatUtils.startForegroundSafely(context, intent);
        // Set from the command alone, whatever started holds: 3 gives false, any other value, e.g.
        // 1, gives true.
        tripServiceEnabled = (command != 3);

        return started;
    }
}
