package com.gallevo.sdk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * This interface is for providing a notification to be displayed while Gallevo is in the driving state
 */
public interface GallevoNotificationProvider {
    /**
     * The host application is expected to provide a notification that is to be displayed when the
     * user is in a driving state. This notification is required to be valid for API Version O and
     * below.
     *
     * To create a valid Notification and ID for android's API level O(26), used methods:
     * `getMaybeInDriveNotificationContainer(context)`
     *
     * @return A GallevoNotificationContainer that contains a valid notification and it to display in the status bar
     * @see android.app.NotificationChannel
     */
    @NonNull
    GallevoNotificationContainer getInDriveNotificationContainer(@NonNull Context context);

    /**
     * The host application is expected to provide a notification that is to be displayed when the
     * user is in a driving state using this method for API Version O and above. For versions
     * below O, please use `getInDriveNotificationContainer`
     *
     * @return A GallevoNotificationContainer that contains a valid notification with a notification channel and it to display in the status bar
     * @see android.app.NotificationChannel
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    GallevoNotificationContainer getMaybeInDriveNotificationContainer(@NonNull Context context);
}
