package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's trip information (SWIG wrapper; the library is not
 * in this tree, see cdetectorlib): what CTripScorer scores a trip's events against. The distance
 * is in metres.
 */
public class CTripInfo {
    private String countryCode;
    private double distance;
    private long nonIdleTimeMillisecond;
    private short numTotalLeftTurns;
    private short numTotalRightTurns;

    public CTripInfo() {
    }

    /**
     * Kept with the trip; no rule of CTripScorer depends on it.
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }

    public void setNonIdleTimeMillisecond(long nonIdleTimeMillisecond) {
        this.nonIdleTimeMillisecond = nonIdleTimeMillisecond;
    }

    public long getNonIdleTimeMillisecond() {
        return nonIdleTimeMillisecond;
    }

    public void setNumTotalLeftTurns(short numTotalLeftTurns) {
        this.numTotalLeftTurns = numTotalLeftTurns;
    }

    public short getNumTotalLeftTurns() {
        return numTotalLeftTurns;
    }

    public void setNumTotalRightTurns(short numTotalRightTurns) {
        this.numTotalRightTurns = numTotalRightTurns;
    }

    public short getNumTotalRightTurns() {
        return numTotalRightTurns;
    }
}
