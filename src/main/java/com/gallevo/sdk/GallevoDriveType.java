package com.gallevo.sdk;

/**
 * The type of a drive reported in {@link DriveInfo#driveType}.
 */
public enum GallevoDriveType {
    /** A drive in a car. */
    DRIVE,
    /** A trip that was not a drive, such as a bicycle ride or a ride on transit. */
    NON_DRIVING,
    /** A trip found to be invalid; it carries no distance, route, events or score. */
    INVALID,
}
