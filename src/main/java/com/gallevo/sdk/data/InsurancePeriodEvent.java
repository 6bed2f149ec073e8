package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.DrivePeriod;
import com.gallevo.sdk.config.InsurancePeriodEventType;

/**
 * Start or end of an insurance period.
 */
public class InsurancePeriodEvent extends DataPoint {
    private static final String LOG_TAG = "InsurancePeriodEvent";

    /**
     * The insurance period
     */
    public DrivePeriod insurancePeriod;

    /**
     * Whether the period starts or ends
     */
    public InsurancePeriodEventType eventType;

    /** default constructor */
    @Keep
    public InsurancePeriodEvent() {
    }

    /**
     * Sets the inherited timestamp too, so the event sits at the period's start or end instead of
     * at 0.
     */
    public InsurancePeriodEvent(DrivePeriod insurancePeriod, long timestamp,
                                InsurancePeriodEventType eventType) {
        this.insurancePeriod = insurancePeriod;
        this.eventType = eventType;
        this.timestamp = timestamp;
    }

    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 8 (period name) + 8 (event type name) = 24.
        return 24;
    }
}
