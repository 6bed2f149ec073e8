package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's trip summary (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib), read after a trip from CTripProcessor.
 */
public class CTripSummary {
    private final double pgrDistanceFraction;

    CTripSummary(double pgrDistanceFraction) {
        this.pgrDistanceFraction = pgrDistanceFraction;
    }

    /**
     * The fraction, from 0 to 1, of the trip distance the PGR distance calculator counted.
     */
    public double getPgrDistanceFraction() {
        return pgrDistanceFraction;
    }
}
