package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's trip score (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib): the sub-scores and overall score CTripScorer computes, each in
 * [0, 1], or -1 where the trip gave nothing to score.
 */
public class CTripScore {
    private final double rapidAccelerationScore;
    private final double phoneUseScore;
    private final double hardBrakeScore;
    private final double overspeedingScore;
    private final double hardTurnScore;
    private final double gallevoScore;

    CTripScore(double rapidAccelerationScore, double phoneUseScore, double hardBrakeScore,
               double overspeedingScore, double hardTurnScore, double gallevoScore) {
        this.rapidAccelerationScore = rapidAccelerationScore;
        this.phoneUseScore = phoneUseScore;
        this.hardBrakeScore = hardBrakeScore;
        this.overspeedingScore = overspeedingScore;
        this.hardTurnScore = hardTurnScore;
        this.gallevoScore = gallevoScore;
    }

    public double getRapidAccelerationScore() {
        return rapidAccelerationScore;
    }

    public double getPhoneUseScore() {
        return phoneUseScore;
    }

    public double getHardBrakeScore() {
        return hardBrakeScore;
    }

    public double getOverspeedingScore() {
        return overspeedingScore;
    }

    public double getHardTurnScore() {
        return hardTurnScore;
    }

    public double getGallevoScore() {
        return gallevoScore;
    }
}
