/*
 * Holds the per-trip behaviour scores and the overall gallevoScore, together with a timestamp, as
 * an uploadable DataPoint. The full constructor fills every score and the timestamp. equals and
 * hashCode compare the scores as values, and toString formats them for logs.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.config.DataPoint;

import java.util.Locale;

public class TripInsight extends DataPoint {
    private static final String LOG_TAG = "TripInsight";

    public double rapidAccelerationScore;
    public double phoneUseScore;
    public double hardBrakeScore;
    public double overSpeedingScore;
    public double hardTurnScore;
    public double gallevoScore;

    /** default constructor */
    public TripInsight() {}

    /**
     * Arguments map by position onto the score fields, each named here without the Score suffix
     * except gallevoScore; the last argument sets the inherited timestamp.
     */
    public TripInsight(double rapidAcceleration,
                       double phoneUse,
                       double hardBrake,
                       double overSpeeding,
                       double hardTurn,
                       double gallevoScore,
                       long timestamp) {
        this.rapidAccelerationScore = rapidAcceleration;
        this.phoneUseScore = phoneUse;
        this.hardBrakeScore = hardBrake;
        this.overSpeedingScore = overSpeeding;
        this.hardTurnScore = hardTurn;
        this.gallevoScore = gallevoScore;
        this.timestamp = timestamp;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        TripInsight that = (TripInsight) o;

        // Scores are compared with == on the raw doubles after the superclass check, with the
        // timestamp compared last.
        if (rapidAccelerationScore != that.rapidAccelerationScore) return false;
        if (phoneUseScore != that.phoneUseScore) return false;
        if (hardBrakeScore != that.hardBrakeScore) return false;
        if (overSpeedingScore != that.overSpeedingScore) return false;
        if (hardTurnScore != that.hardTurnScore) return false;
        if (gallevoScore != that.gallevoScore) return false;
        return timestamp == that.timestamp;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Locale.US keeps the decimal separator a '.' on devices whose locale uses a comma; %f
        // prints six decimals, so a score of 0.5 appears as 0.500000.
        return String.format(Locale.US,
                "TripInsight: timestamp = %d, rapidAccelerationScore = %f, phoneUseScore = %f, hardBrakeScore = %f, "
                        + "overSpeedingScore = %f, hardTurnScore = %f gallevoScore = %f",
                timestamp,
                rapidAccelerationScore,
                phoneUseScore,
                hardBrakeScore,
                overSpeedingScore,
                hardTurnScore,
                gallevoScore
        );
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp;
        // The IEEE bit pattern of each score is folded into an int by XORing its high and low
        // 32-bit halves, then mixed in with the factor 31.
        temp = Double.doubleToLongBits(rapidAccelerationScore);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(phoneUseScore);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(hardBrakeScore);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(overSpeedingScore);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(hardTurnScore);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(gallevoScore);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public int uploadSizeBytes() {
        return 56;
    }
}
