package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's forwarder of buffered 100 Hz accelerometer samples
 * to a trip processor (SWIG wrapper; the library is not in this tree, see cdetectorlib). The
 * library's collision detection reads these samples; this stand-in has no detector of its own
 * (see CTripProcessor), so the samples it is given end here.
 */
public class CSensorsBufferedForwarder {

    public CSensorsBufferedForwarder(CTripProcessor tripProcessor) {
    }

    /**
     * Five samples (timestamp, x, y, z); a slot with timestamp -1 is unused.
     */
    public void process100HzAcc(long t0, double x0, double y0, double z0,
                                long t1, double x1, double y1, double z1,
                                long t2, double x2, double y2, double z2,
                                long t3, double x3, double y3, double z3,
                                long t4, double x4, double y4, double z4) {
    }
}
