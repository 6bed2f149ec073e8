package com.gallevo.sdk;

/**
 * The direction of a hard turn, reported in {@link GallevoEvent#turnDirection}.
 */
public enum GallevoTurnDirection {
    /** A turn to the left. */
    LEFT,
    /** A turn to the right. */
    RIGHT,
}
