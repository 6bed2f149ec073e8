package com.gallevo.sdk;

/**
 * The score of a drive.
 */
public class DriveScore {
    /**
     * The overall Gallevo score of the drive, from 0 to 100. It is -1 when no score is available,
     * which is always the case at drive end, before the drive has been analyzed.
     */
    public int gallevoScore = -1;
}
