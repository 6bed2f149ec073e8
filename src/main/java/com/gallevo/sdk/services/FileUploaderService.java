/*
 * Runs a started, unbound service that a caller can promote to the foreground by passing a
 * notification, its id and a calledFrom value as intent extras. The service can also stop itself
 * right after doing so. Every start returns START_STICKY, including a system restart with a null
 * intent, so the system recreates the service after killing it.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.gallevo.sdk.config.GallevoLogger;

public class FileUploaderService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @MainThread
    public void onDestroy() {
        GallevoLogger
            .log("FileUploaderService", "onDestroy", "FileUploader service destroyed.");
        super.onDestroy();
    }

    @Override
    @MainThread
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return START_STICKY;
        }

        int calledFromExtra =
            intent.getIntExtra("calledFrom", -1);
        int notificationIdExtra =
            intent.getIntExtra("gallevoNotificationId", -1);
        Notification notificationExtra =
            intent.getParcelableExtra("gallevoNotification");
        // Only go to the foreground when a notification and a caller id were passed
        if (notificationExtra != null && calledFromExtra != -1) {
            GallevoLogger
                .log("FileUploaderService", "startServiceForeground", "Making foreground fileUploader service");
            // FLAG_ONLY_ALERT_ONCE keeps later posts of the same notification from sounding or
            // vibrating again.
            notificationExtra.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            startForeground(notificationIdExtra, notificationExtra);

            // With calledFrom 2 the service still calls startForeground first and only then stops.
            // stopSelf(startId) does nothing if a newer start request has arrived since this one.
            if (calledFromExtra == 2) {
                GallevoLogger
                    .log("FileUploaderService", "stopFileUploaderService", "Stopping fileUploader service");
                stopSelf(startId);
            }
        }
        return START_STICKY;
    }
}
