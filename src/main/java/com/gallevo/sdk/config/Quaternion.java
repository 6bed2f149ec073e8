package com.gallevo.sdk.config;

import java.io.Serializable;

/**
 * Utility class to represent quaternions. Quaternions are four-dimensional vectors that can be
 * used to represent rotation of a point in 3D space.
 */
public final class Quaternion implements Serializable {

    /**
     * Built from raw bits; the norm is compared against it to skip dividing by a near-zero value.
     */
    static final double EPSILON = Double.longBitsToDouble(4503599627370496L);
    final double w, x, y, z;

    public Quaternion(double w, double x, double y, double z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns the product of two quaternions.
     *
     * @param q1 input
     * @param q2 input
     * @return a quaternion representing product of {@code q1} and {@code q2}.
     */
    static Quaternion multiply(Quaternion q1, Quaternion q2) {
        // Hamilton product; order matters, so multiply(a, b) generally differs from multiply(b,
        // a).
        final double result_w =
                q1.w * q2.w - q1.x * q2.x - q1.y * q2.y - q1.z * q2.z;
        final double result_x =
                q1.w * q2.x + q1.x * q2.w + q1.y * q2.z - q1.z * q2.y;
        final double result_y =
                q1.w * q2.y - q1.x * q2.z + q1.y * q2.w + q1.z * q2.x;
        final double result_z =
                q1.w * q2.z + q1.x * q2.y - q1.y * q2.x + q1.z * q2.w;
        return new Quaternion(result_w, result_x, result_y, result_z);
    }

    /**
     * Computes the inverse of quaternion
     * @return inverse of the quaternion.
     */
    public Quaternion inverse() {
        double w_2 = w * w;
        double x_2 = x * x;
        double y_2 = y * y;
        double z_2 = z * z;
        // The squared norm; dividing the conjugate by it gives the inverse, e.g. (2,0,0,0) gives
        // (0.5,0,0,0).
        double q_norm = w_2 + x_2 + y_2 + z_2;

        // Below the threshold the same instance is returned unchanged, so it is not a true
        // inverse.
        if (q_norm < EPSILON) {
            // if the quaternion has very small amplitude, we will return the quaternion as is.
            return this;
        }

        return new Quaternion(
                w / q_norm,
                -x / q_norm,
                -y / q_norm,
                -z / q_norm);
    }

}
