package com.gallevo.sdk.config;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Handler on a dedicated thread on which the motion sensor updates are delivered.
 */
public final class SensorUpdateHandler {
  /**
   * One thread is shared by all motion managers, created once when the class loads and never
   * stopped.
   */
  private static final Handler handler;
  static {
    HandlerThread sensorUpdateThread = new HandlerThread("ZDSensorUpdateHandler");
    sensorUpdateThread.start();
    handler = HandlerUtils.createHandler(sensorUpdateThread.getLooper());
  }

  public static Handler getHandler() {
    return handler;
  }
}
