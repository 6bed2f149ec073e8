package com.gallevo.sdk;

/**
 * The severity of a {@link GallevoEvent}.
 */
public enum GallevoEventSeverity {
    /** The severity is not known for this event. */
    NOT_AVAILABLE,
    /** A mild event. */
    LOW,
    /** A severe event. */
    HIGH,
}
