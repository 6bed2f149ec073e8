package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Play services' activity recognition API. On a device Play services sends an
 * ActivityRecognitionResult to each requested PendingIntent at about the asked interval; it cannot
 * run here and nothing here recognises activities, so the requests are kept: each PendingIntent
 * with its interval, until removed, for whoever delivers results to them.
 */
public final class ActivityRecognitionApi {
    private final Map<PendingIntent, Long> requests =
            Collections.synchronizedMap(new LinkedHashMap<PendingIntent, Long>());

    public PendingResult<Status> requestActivityUpdates(GoogleApiClient client,
            long detectionIntervalMillis, PendingIntent callbackIntent) {
        requests.put(callbackIntent, detectionIntervalMillis);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    public PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
            PendingIntent callbackIntent) {
        requests.remove(callbackIntent);
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }

    /** The PendingIntents requested and not removed, with their detection interval in ms. */
    public Map<PendingIntent, Long> getRequests() {
        return requests;
    }
}
