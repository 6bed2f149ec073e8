package com.gallevo.sdk.config;

import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.swig.CMotion;

/**
 * Copies a Motion sample into the native CMotion base.
 */
public final class MotionSample extends CMotion {

  /**
   * Field-for-field copy; motion must be non-null. Nothing is validated or converted.
   */
  public MotionSample(Motion motion) {
    // The arguments follow the CMotion constructor's order. A null motion throws
    // NullPointerException here.
    super(motion.accelerationX, motion.accelerationY, motion.accelerationZ, motion.gyroscopeX,
        motion.gyroscopeY, motion.gyroscopeZ, motion.quaternionX, motion.quaternionY,
        motion.quaternionZ, motion.quaternionW, motion.pitch, motion.roll, motion.yaw,
        motion.proximity, motion.timestamp);
  }
}
