/*
 * Runs the trip service, which puts a host-app notification into the foreground while a drive may
 * be or is in progress. onStartCommand reads calledFrom and a provider class name from the intent.
 * The class is loaded by name and asked for a notification container for the chosen mode, and the
 * container's id and notification go to startForeground. Static fields record whether the service
 * is in the foreground and which mode was last shown, so a stop request can show that mode again.
 * Each start that passes the intent and manifest checks ends by waking threads waiting on
 * GallevoImpl2.stateLock.
 */
package com.gallevo.sdk.services;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.config.CompatUtils;
import com.gallevo.sdk.config.ManifestFlags;
import com.gallevo.sdk.config.ReflectionUtils;
import com.gallevo.sdk.config.TripController;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;

/**
 * Service that shows the trip notifications in the foreground.
 */
public class TripService extends Service {

    /**
     * Holds the int mode constants. createNotificationContainer treats 0 as no mode.
     */
    @VisibleForTesting
    static final class Mode {
        protected Mode() {}

        public static final int MAYBE_IN_DRIVE = 1;
        public static final int IN_DRIVE = 2;
    }

    /**
     * Set just before startForeground and cleared on destroy or on a stop request. It is static,
     * so isInForeground can read it without a service instance.
     */
    private static boolean inForeground = false;
    // 0 until a notification has been put in the foreground
    private static int foregroundMode;

    /**
     * Create the {@link GallevoNotificationContainer}
     *
     * @param context used to communicate with the host application
     * @param mode Trip Notification mode
     * @param notificationProviderClassName Name of the class implementing {@link GallevoNotificationProvider}
     *
     * @return the notification container.
     */
    @Nullable
    private GallevoNotificationContainer createNotificationContainer(final Context context,
                                                                     final int mode,
                                                                     String notificationProviderClassName) {
        // Returns null for mode 0, when the class cannot be loaded or instantiated, or when the
        // provider returns null. MAYBE_IN_DRIVE is asked of the provider only on Oreo or later.
        // Before that, method stays null and null is returned with no error log.
        String method = null;
        if (mode == 0) {
            return null;
        }
        GallevoNotificationProvider provider = null;
        if (notificationProviderClassName != null) {
            try {
                // The class is loaded with this class's own class loader, and a missing class
                // leaves provider null.
                Class<?> notificationProviderClass = getClass().getClassLoader().loadClass(notificationProviderClassName);
                provider = (GallevoNotificationProvider) ReflectionUtils.newInstanceOrNull(notificationProviderClass);
            } catch (ClassNotFoundException ignored) {
            }
        }

        if (provider == null) {
            GallevoLogger.error("TripService", "getNotificationContainer", "Unable to instantiate GallevoNotificationProvider class");
            return null;
        }

        GallevoNotificationContainer tripNotificationContainer = null;
        switch (mode) {
            case Mode.IN_DRIVE:
                tripNotificationContainer = provider.getInDriveNotificationContainer(context);
                method = "getInDriveNotificationContainer";
                break;
            case Mode.MAYBE_IN_DRIVE:
                if (CompatUtils.isOreoOrLater()) {
                    tripNotificationContainer = provider.getMaybeInDriveNotificationContainer(context);
                    method = "getMaybeInDriveNotificationContainer";
                }
                break;
        }

        // Logs only when a provider method was actually called and returned null.
        if (method != null && tripNotificationContainer == null) {
            GallevoLogger.error("TripService", "getNotificationContainer",
                              "Sdk cannot move into foreground. GallevoNotificationProvider." +
                              "%s call returns null.", method);
        }

        return tripNotificationContainer;
    }

    @MainThread
    private void startForegroundNotification(int notificationId, Notification notification) {
        inForeground = true;
        GallevoLogger.log("TripService", "startServiceForeground", "Making foreground service");
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        startForeground(notificationId, notification);
    }

    @MainThread
    private void startForegroundWithProvider(int mode, String className) {
        if (ManifestFlags.isForegroundAllowed(this)) {
            GallevoNotificationContainer container =
                createNotificationContainer(this, mode, className);
            if (container != null) {
                // foregroundMode changes only when a container was obtained, so a failed attempt
                // keeps the previous mode for later stop requests.
                foregroundMode = mode;
                startForegroundNotification(container.getId(), container.getNotification());
            }
        } else {
            GallevoLogger.log("TripService", "startDefaultServiceForeground",
                               "ignoring startForeground call.");
        }
    }

    @Override
    @MainThread
    public void onDestroy() {
        inForeground = false;
        GallevoLogger.log("TripService", "onDestroy", "Trip Service destroyed.");
        super.onDestroy();
    }

    @Override
    @MainThread
    public int onStartCommand(Intent intent, int flags, int startId) {
        GallevoLogger.log("TripService", "onStartCommand", "Started Trip Service");
        if (intent == null) {
            return START_STICKY;
        }

        if (!ManifestFlags.isForegroundAllowed(this)) {
            GallevoLogger.log("TripService", "onStartCommand", "Start Trip Service called even though it's disabled in manifest");
            return START_STICKY;
        }

        // calledFrom 1 and 2 show the in-drive notification, 4 the maybe-in-drive one, and 3 stops
        // the service. Any other value only reaches the notify below.
        int calledFromExtra = intent.getIntExtra("calledFrom", -1);

        String className = intent.getStringExtra("notificationProviderClassName");
        switch (calledFromExtra) {
            case 1:
            case 2:
                startDefaultForeground(className);
                break;
            case 4:
                startForegroundWithProvider(Mode.MAYBE_IN_DRIVE, className);
                break;
            case 3:
                if (CompatUtils.isOreoOrLater()) {
                    // startForeground has to be called soon after startForegroundService,
                    // even when the service is stopped right away.
                    int mode = foregroundMode == 0 ? Mode.IN_DRIVE : foregroundMode;
                    // If no mode was ever shown, IN_DRIVE is used. If MAYBE_IN_DRIVE was last
                    // shown, it is shown again just before stopping.
                    startForegroundWithProvider(mode, className);
                }
                inForeground = false;
                // TripController is stopped before the service stops itself and removes its
                // notification with stopForeground(true).
                TripController.getInstance().stop(this);
                GallevoLogger.log("TripService", "stopTripService", "Stopping trip service");
                stopSelf(startId);
                stopForeground(true);
                break;
        }

        // Wakes threads waiting on stateLock after the command has been handled. notifyAll
        // requires the monitor to be held.
        synchronized (GallevoImpl2.stateLock) {
            GallevoImpl2.stateLock.notifyAll();
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reports the static flag, which is shared by every instance of the service.
     */
    public static boolean isInForeground() {
        return inForeground;
    }

    @MainThread
    private void startDefaultForeground(String className) {
        startForegroundWithProvider(Mode.IN_DRIVE, className);
    }
}
