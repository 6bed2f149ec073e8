package com.gallevo.sdk;

/**
 * The insurance period going on during a drive. Parcels carry the constant name, so the names
 * must not change.
 */
public enum GallevoInsurancePeriod {
    /** Period 1, started by GallevoInsurance.startPeriod1; drives are detected automatically. */
    Period1,
    /** Period 2, a drive started by GallevoInsurance.startDriveWithPeriod2. */
    Period2,
    /** Period 3, a drive started by GallevoInsurance.startDriveWithPeriod3. */
    Period3,
}
