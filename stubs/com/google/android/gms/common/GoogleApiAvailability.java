package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Play services' GoogleApiAvailability: on a device it asks the Play services app
 * whether it is installed and recent enough, and that app cannot run here. The stand-ins in this
 * tree play an up-to-date Play services, so the answer is SUCCESS unless a test sets another code
 * with {@link #setAvailability(int)}. GoogleApiClient connects only when the answer is SUCCESS.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private volatile int availability = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    /** Sets the ConnectionResult code answered from now on, e.g. SERVICE_VERSION_UPDATE_REQUIRED. */
    public void setAvailability(int connectionResultCode) {
        availability = connectionResultCode;
    }
}
