package com.gallevo.sdk.config;

import com.gallevo.sdk.swig.CGps;
import com.gallevo.sdk.swig.CMotion;
import com.gallevo.sdk.swig.CSensorsBufferedForwarder;
import com.gallevo.sdk.swig.CTripProcessor;

public final class SensorForwarder {
  public final CTripProcessor tripProcessor;
  private final CSensorsBufferedForwarder forwarder;
  public final SensorBuffer buffer = new SensorBuffer();

  public SensorForwarder(CTripProcessor tripProcessor) {
    this.tripProcessor = tripProcessor;
    this.forwarder = new CSensorsBufferedForwarder(tripProcessor);
  }

  /**
   * Flushes the buffered samples, then forwards the GPS data to the trip processor.
   *
   * @param gps GPS data
   */
  public final void processGps(CGps gps) {
    // Flushing first sends the buffered acceleration samples to the processor ahead of this
    // reading, which keeps the processor's input in arrival order.
    flush();
    tripProcessor.processGps(gps);
  }

  /**
   * Flushes the buffered samples, then forwards the Motion data to the trip processor.
   *
   * @param motion Motion data
   */
  public final void processMotion(CMotion motion) {
    // Same ordering rule as processGps: buffered samples go out before the motion reading.
    flush();
    tripProcessor.processMotion(motion);
  }

  public final void flush() {
    if (buffer.isEmpty()) {
      return;
    }
    // All five slots are always passed, whatever count is. Unused slots carry timestamp -1.
    forwarder.process100HzAcc(
        buffer.timestamps[0], buffer.accelX[0], buffer.accelY[0], buffer.accelZ[0],
        buffer.timestamps[1], buffer.accelX[1], buffer.accelY[1], buffer.accelZ[1],
        buffer.timestamps[2], buffer.accelX[2], buffer.accelY[2], buffer.accelZ[2],
        buffer.timestamps[3], buffer.accelX[3], buffer.accelY[3], buffer.accelZ[3],
        buffer.timestamps[4], buffer.accelX[4], buffer.accelY[4], buffer.accelZ[4]);
    buffer.clear();
  }

  /**
   * Buffer of up to five 100 Hz samples; an unused slot has a timestamp of -1.
   */
  public static final class SensorBuffer {
    /**
     * Fixed at 5 to match the five argument groups that flush passes.
     */
    public final int size;
    public final long[] timestamps;
    public final double[] accelX;
    public final double[] accelY;
    public final double[] accelZ;
    public int count = 0;

    public SensorBuffer() {
      size = 5;
      timestamps = new long[5];
      accelX = new double[5];
      accelY = new double[5];
      accelZ = new double[5];
      clear();
    }

    public final boolean isEmpty() {
      return count == 0;
    }

    /**
     * Only the timestamps are reset to -1. Leftover acceleration values stay in the arrays but are
     * marked unused.
     */
    public final void clear() {
      count = 0;
      for(int idx = 0; idx < size; idx++) {
        timestamps[idx] = -1L;
      }
    }
  }
}
