/*
 * Finds a partial trip left from an earlier run and asks the SDK to resume it.
 * handlePartialTripOnStart looks up the newest partial trip before now that no trip has followed.
 * It then requests a trip with detection state PARTIAL_TRIP, or clears the account store's
 * partial-trip flag when none is found. selectGps and isRecent are standalone helpers, and the
 * constructor only stores its arguments.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.PartialTrip;
import com.gallevo.sdk.data.Trip;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PartialTripFixer {
    @NonNull
    final ScheduledExecutorService scheduler;
    final long windowMs;
    @NonNull
    final DataStore tripStore;
    @NonNull
    final GallevoSharedPreferences tripState;
    @NonNull
    final Context appContext;

    PartialTripFixer(Context context, @NonNull DataStore dataStore,
            @NonNull GallevoSharedPreferences gallevoSharedPreferences,
            @NonNull ScheduledExecutorService scheduledExecutorService, long period) {
        this.appContext = context.getApplicationContext();
        this.tripStore = dataStore;
        this.tripState = gallevoSharedPreferences;
        this.scheduler = scheduledExecutorService;
        this.windowMs = period;
    }

    @VisibleForTesting
    static GPS selectGps(List<GPS> list, boolean preferCandidates) {
        GPS selectedGps = null;
        if (preferCandidates) {
            if (!list.isEmpty()) {
                selectedGps = list.get(list.size() - 1);
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                GPS gps = list.get(i);
                if (gps.estimatedSpeed <= 100.0d && gps.estimatedSpeed >= SensorSettings.getMinSpeedMetersPerSecond()) {
                    selectedGps = gps;
                }
            }
        }
        return selectedGps;
    }

    /**
     * Fetches at most one PartialTrip with a timestamp from 0 to nowMs - 1, newest first. If any
     * trip exists from that timestamp up to the current clock, the partial trip counts as
     * superseded and null is returned. That second check uses Clock.getTimestamp, not nowMs.
     */
    public static PartialTrip getLastValidPartialTrip(DataStore dataStore, long nowMs) {
        List<PartialTrip> queryResult =
                dataStore.query(PartialTrip.class, 0, nowMs - 1, 1, DataStore.Order.DESCENDING);
        PartialTrip partialTrip = queryResult.isEmpty() ? null : queryResult.get(0);
        if (partialTrip == null) {
            return null;
        }
        if (!dataStore.getTrips(partialTrip.timestamp, Clock.getTimestamp(), 1).isEmpty()) {
            GallevoLogger.log("PartialTripFixer", "getLastValidPartialTrip",
                    "Partial trips are old. Ignoring them");
            return null;
        }
        return partialTrip;
    }

    /**
     * True when the partial trip is at most 90 minutes old: 1 h plus 30 min is 5,400,000 ms.
     */
    public static boolean isRecent(PartialTrip partialTrip) {
        return Clock.getTimestamp() - partialTrip.timestamp
                <= TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(30);
    }

    public static void handlePartialTripOnStart(Context context) {
        // Returns early with no instance, no data store, or a trip already active.
        GallevoImpl2 instance = GallevoImpl2.getOrCreateInstance(context);
        // Does nothing while a trip is already active, or without a data store (mock-drive mode).
        if (instance == null || instance.getDataStore() == null
                || instance.getActiveDriveInfo() != null) {
            return;
        }
        Trip lastValidPartialTrip =
                getLastValidPartialTrip(instance.getDataStore(), Clock.getTimestamp());
        if (lastValidPartialTrip != null) {
            GallevoLogger.log("PartialTripFixer", "handlePartialTripOnProcessStart",
                    "Partial trip found on external api or baseSetUp receiver call");
            // The two calls differ only in their first argument: 4 for auto-started trips, 2
            // otherwise. Both carry the trip's start reason in the ActivityHistory.
            if (lastValidPartialTrip.isAutoStart()) {
                instance.requestTrip(
                        4,
                        DetectionState.PARTIAL_TRIP,
                        null,
                        new ActivityHistory(lastValidPartialTrip.tripStartReason));
            } else {
                instance.requestTrip(
                        2,
                        DetectionState.PARTIAL_TRIP,
                        null,
                        new ActivityHistory(lastValidPartialTrip.tripStartReason));
            }
            return;
        }
        // Reached only when no valid partial trip exists, so the stored flag is reset.
        instance.getAccountStore().setPartialTripExists(false);
    }
}
