package com.gallevo.sdk;

/**
 * Whether the user drove or rode along, reported in {@link DriveInfo#userMode}.
 */
public enum GallevoUserMode {
    /** The user was the driver. */
    DRIVER,
    /** The user was a passenger. */
    PASSENGER,
}
