/*
 * Holds one mutable, public reference to the current active drive's information.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.ActiveDriveInfo;

public final class ActiveDriveHolder {
    public ActiveDriveInfo activeDrive;
}
