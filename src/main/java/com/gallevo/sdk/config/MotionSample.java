package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.swig.CMotion;

/**
 * Copies a Motion sample into the native CMotion base and also keeps its own copy of every value.
 * The getters return those Java-side copies, not the values held in the base object.
 */
public final class MotionSample extends CMotion {
  private final double accelerationX;
  private final double accelerationY;
  private final double accelerationZ;
  private final double gyroscopeX;
  private final double gyroscopeY;
  private final double gyroscopeZ;
  private final double quaternionX;
  private final double quaternionY;
  private final double quaternionZ;
  private final double quaternionW;
  private final double pitch;
  private final double roll;
  private final double yaw;
  private final boolean proximity;
  private final long timestamp;

  private MotionSample(double accelerationX, double accelerationY, double accelerationZ,
      double gyroscopeX, double gyroscopeY, double gyroscopeZ, double quaternionX,
      double quaternionY, double quaternionZ, double quaternionW, double pitch, double roll,
      double yaw, boolean proximity, long timestamp) {
    super(accelerationX, accelerationY, accelerationZ, gyroscopeX, gyroscopeY, gyroscopeZ,
        quaternionX, quaternionY, quaternionZ, quaternionW, pitch, roll, yaw, proximity, timestamp);
    this.accelerationX = accelerationX;
    this.accelerationY = accelerationY;
    this.accelerationZ = accelerationZ;
    this.gyroscopeX = gyroscopeX;
    this.gyroscopeY = gyroscopeY;
    this.gyroscopeZ = gyroscopeZ;
    this.quaternionX = quaternionX;
    this.quaternionY = quaternionY;
    this.quaternionZ = quaternionZ;
    this.quaternionW = quaternionW;
    this.pitch = pitch;
    this.roll = roll;
    this.yaw = yaw;
    this.proximity = proximity;
    this.timestamp = timestamp;
  }

  /**
   * Field-for-field copy; motion must be non-null. Nothing is validated or converted.
   */
  public MotionSample(Motion motion) {
    this(motion.accelerationX, motion.accelerationY, motion.accelerationZ, motion.gyroscopeX,
        motion.gyroscopeY, motion.gyroscopeZ, motion.quaternionX, motion.quaternionY,
        motion.quaternionZ, motion.quaternionW, motion.pitch, motion.roll, motion.yaw,
        motion.proximity, motion.timestamp);
  }

  @Override
  public double getAccelerationX() {
    return accelerationX;
  }

  @Override
  public double getAccelerationY() {
    return accelerationY;
  }

  @Override
  public double getAccelerationZ() {
    return accelerationZ;
  }

  @Override
  public double getGyroscopeX() {
    return gyroscopeX;
  }

  @Override
  public double getGyroscopeY() {
    return gyroscopeY;
  }

  @Override
  public double getGyroscopeZ() {
    return gyroscopeZ;
  }

  @Override
  public double getQuaternionX() {
    return quaternionX;
  }

  @Override
  public double getQuaternionY() {
    return quaternionY;
  }

  @Override
  public double getQuaternionZ() {
    return quaternionZ;
  }

  @Override
  public double getQuaternionW() {
    return quaternionW;
  }

  @Override
  public double getPitch() {
    return pitch;
  }

  @Override
  public double getRoll() {
    return roll;
  }

  @Override
  public double getYaw() {
    return yaw;
  }

  @Override
  public boolean getProximity() {
    return proximity;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }
}
