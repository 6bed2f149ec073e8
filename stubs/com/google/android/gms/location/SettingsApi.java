package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' location settings API. Play services cannot run here, so the
 * settings are read from Android's LocationManager: each request needs the provider that gives
 * its priority. All enabled is SUCCESS; a provider the device has but is switched off is
 * RESOLUTION_REQUIRED (the user can switch it on); a provider the device lacks is
 * SETTINGS_CHANGE_UNAVAILABLE.
 */
public final class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
            LocationSettingsRequest request) {
        LocationManager locationManager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int code = CommonStatusCodes.SUCCESS;
        for (LocationRequest locationRequest : request.locationRequests) {
            String provider = locationRequest.getProvider();
            if (!locationManager.getAllProviders().contains(provider)) {
                code = CommonStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
            } else if (!locationManager.isProviderEnabled(provider)
                    && code == CommonStatusCodes.SUCCESS) {
                code = CommonStatusCodes.RESOLUTION_REQUIRED;
            }
        }
        return new PendingResult<>(new LocationSettingsResult(new Status(code)));
    }
}
