package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' fused location API. Play services cannot run here, so each request
 * is handed on to Android's LocationManager, on the provider that gives the requested priority,
 * no more often than its fastest interval: a listener gets its fixes on the looper it names, a
 * PendingIntent gets them as an Intent carrying LocationManager.KEY_LOCATION_CHANGED.
 */
public final class FusedLocationProviderApi {

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, LocationListener listener, Looper looper) {
        // No connected-client check, unlike Play services. Fixes come every fastest interval,
        // where Play services aims for the request's interval.
        locationManager(client).requestLocationUpdates(request.getProvider(),
                request.getFastestInterval(), 0f, listener, looper);
        return success();
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, PendingIntent callbackIntent) {
        locationManager(client).requestLocationUpdates(request.getProvider(),
                request.getFastestInterval(), 0f, callbackIntent);
        return success();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationListener listener) {
        locationManager(client).removeUpdates(listener);
        return success();
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            PendingIntent callbackIntent) {
        locationManager(client).removeUpdates(callbackIntent);
        return success();
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static PendingResult<Status> success() {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
