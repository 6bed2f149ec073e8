package com.gallevo.sdk;

/**
 * There are two confidence level at which we can detect accident. You can pass these values to
 * {@link Gallevo#triggerMockAccident(Context, GallevoAccidentConfidence, GallevoOperationCallback)}
 * to get an accident callback from the SDK.
 */
public enum GallevoAccidentConfidence {
    /** High confidence of an accident. */
    HIGH(0),
    /** Low confidence of an accident. */
    LOW(1);

    private final int value;

    /**
     * Values are explicit: HIGH is 0 and LOW is 1.
     */
    GallevoAccidentConfidence(int value) {
        this.value = value;
    }

    /**
     * Returns the integer value associated with this confidence level.
     *
     * @return An integer value associated with this confidence level.
     */
    public final int getValue() {
        return value;
    }
}
