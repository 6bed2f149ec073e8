package com.gallevo.sdk;

/**
 * This is a list of all of the event types that are of interest for the current drive.
 */
@SuppressWarnings("unused")
public enum GallevoEventType {
    /**
     * The int values are fixed by hand and are not derived from ordinal, so changing the
     * declaration order does not change getValue().
     */
    HARD_BRAKE(0),

    AGGRESSIVE_ACCELERATION(1),

    PHONE_HANDLING(2),

    SPEEDING(3),

    COLLISION(4),

    HARD_TURN(5),

    PHONE_SCREEN_INTERACTION(6),
    ;

    private final int value;

    GallevoEventType(int value) {
        this.value = value;
    }

    /**
     * Returns the int value corresponding to the gallevoEventType
     *
     * @return int value of the GallevoEventType.
     */
    public final int getValue() {
        return value;
    }
}
