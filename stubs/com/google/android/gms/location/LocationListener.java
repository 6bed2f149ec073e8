package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Play services' LocationListener. Play services cannot run here and
 * FusedLocationProviderApi hands requests on to Android's LocationManager, so this listener is
 * Android's own LocationListener, which that manager calls directly.
 */
public interface LocationListener extends android.location.LocationListener {
    @Override
    void onLocationChanged(Location location);
}
