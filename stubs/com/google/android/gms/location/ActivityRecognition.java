package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Play services' ActivityRecognition, the entry to its activity recognition API.
 * Play services cannot run here; see ActivityRecognitionApi.
 */
public final class ActivityRecognition {
    public static final Api API = new Api();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    private ActivityRecognition() {}
}
