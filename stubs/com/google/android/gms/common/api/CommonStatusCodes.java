package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' CommonStatusCodes. Play services cannot run here; the stand-ins in
 * this tree answer for it, with the status codes named here.
 */
public final class CommonStatusCodes {
    public static final int SUCCESS = 0;
    /** The settings are not satisfied, and the user can change them. */
    public static final int RESOLUTION_REQUIRED = 6;
    /** The settings are not satisfied, and no change of settings can fix it. */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private CommonStatusCodes() {}

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case RESOLUTION_REQUIRED:
                return "RESOLUTION_REQUIRED";
            case SETTINGS_CHANGE_UNAVAILABLE:
                return "SETTINGS_CHANGE_UNAVAILABLE";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
