package com.gallevo.sdk;

/**
 * Represents different possible user phone positions.
 */
public enum PhonePosition {

    /** Position is unknown or can't be guessed by the SDK. */
    UNKNOWN(0),
    /** The phone position was guessed to be on a mount. */
    MOUNT(1);

    private final int value;

    /**
     * Each constant carries a fixed integer distinct from its ordinal-independent name; the value,
     * not the declaration order, is what getValue exposes.
     */
    PhonePosition(int value) {
        this.value = value;
    }

    /**
     * Returns the integer value associated with this phone position.
     *
     * @return An integer value associated with this phone position.
     */
    public final int getValue() {
        return value;
    }

}
