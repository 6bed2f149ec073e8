package com.gallevo.sdk.config;

import android.content.Context;

/**
 * Keeps the trip service's foreground notification in step with the drive state: the in-drive
 * notification (trip service command 1) once a drive is active, the service stopped (command 3)
 * on teardown. The maybe-in-drive and manual notifications are asked for by GallevoImpl itself.
 */
public final class TripController {
    private static final String LOG_TAG = "TripController";

    /**
     * Created eagerly once; all callers share this instance and its flag.
     */
    private static final TripController instance = new TripController();

    /**
     * Whether the in-drive notification was asked for since the drive started. Cleared when the
     * drive ends and when the trip service stops.
     */
    private boolean inDriveShown;

    public static TripController getInstance() {
        return instance;
    }

    /**
     * Asks the trip service for the in-drive notification when a drive has become active.
     */
    public final synchronized void updateNotification(Context context) {
        GallevoImpl2 gallevoImpl2 = GallevoImpl2.getInstance();
        // In a drive means the SDK instance exists and has a current trip.
        boolean inDrive = gallevoImpl2 != null && gallevoImpl2.getCurrentTrip() != null;
        // Command 1 is sent only when a drive becomes active, not on every call while it lasts.
        if (inDrive && !inDriveShown) {
            GallevoLogger.log(LOG_TAG, "updateNotification", "Showing the in-drive notification");
            ServiceStarter.startTripService(context, 1);
        }
        // Resetting to false when the drive is gone lets the next drive ask again.
        inDriveShown = inDrive;
    }

    /**
     * Called by the trip service when it is asked to stop.
     */
    public final synchronized void stop(Context service) {
        // Only the flag is cleared here; the service is already stopping.
        inDriveShown = false;
    }

    /**
     * On teardown, stops the trip service unless it was last started to stop.
     */
    public final synchronized void clearNotification(Context context) {
        // Command 3 is sent only when tripServiceEnabled is set.
        if (ServiceStarter.tripServiceEnabled) {
            ServiceStarter.startTripService(context, 3);
        }
        inDriveShown = false;
    }

    /**
     * Runs on the background looper: lets the SDK resume its location tracking, then brings the
     * notification in step.
     */
    public final void wakeUp(Context context) {
        // If no instance can be had, nothing is resumed, but the notification is still updated.
        GallevoImpl2 gallevoImpl2 = GallevoImpl2.getOrCreateInstance(context);
        if (gallevoImpl2 != null) {
            gallevoImpl2.resumeTrip();
        }
        updateNotification(context);
    }
}
