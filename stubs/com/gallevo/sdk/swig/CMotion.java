package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's motion sample (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib). The SDK subclasses it (MotionSample) to copy a Motion in; the
 * stand-in's trip processor reads no motion, so it keeps none of the values.
 */
public class CMotion {
    public CMotion(double accelerationX, double accelerationY, double accelerationZ,
                   double gyroscopeX, double gyroscopeY, double gyroscopeZ, double quaternionX,
                   double quaternionY, double quaternionZ, double quaternionW, double pitch,
                   double roll, double yaw, boolean proximity, long timestamp) {
    }
}
