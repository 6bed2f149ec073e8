package com.gallevo.sdk;

import android.app.Notification;

import androidx.annotation.NonNull;

/**
 * Gallevo notification container is a wrapper class around an Android Notification with its
 * associated ID.
 */
public class GallevoNotificationContainer {
    private final int id;
    private final Notification notification;

    /**
     * The id and notification are kept together so the caller can show the notification under that
     * id. The notification is stored as given, without a copy.
     */
    public GallevoNotificationContainer(int id, @NonNull Notification notification) {
        this.id = id;
        this.notification = notification;
    }

    public int getId() {
        return id;
    }

    public Notification getNotification() {
        return notification;
    }
}
