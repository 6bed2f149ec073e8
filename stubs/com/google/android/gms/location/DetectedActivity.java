package com.google.android.gms.location;

/**
 * Stand-in for Play services' DetectedActivity: one kind of activity (a type code) and how sure
 * the recognition is of it, 0-100. Play services cannot run here; see ActivityRecognitionResult.
 */
public final class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int TILTING = 5;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
