package com.gallevo.sdk.config;

import android.content.Intent;

import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

/**
 * Each subclass keeps counts for one UsageSource in its own file, which lasts until takeJson
 * resets it.
 */
abstract class MetricGenerator {

    /**
     * Invoked by the MetricGeneratorManager when an Intent that matches the result of getActions is
     * received by the app.
     *
     * @param intent Intent received from broadcast
     */
    abstract void onIntent(Intent intent);

    /**
     * Returns the name of the action(s) you listen for.
     *
     * @return List of action String(s)
     */
    abstract List<String> getActions();

    /**
     * Called by the MetricGeneratorManager to dump metrics of this type
     *
     * @return A JSON representing the metrics
     */
    @Nullable
    abstract JSONObject takeJson();

    /**
     * Returns the type of metric generator
     *
     * @return Type of metric generator
     */
    abstract UsageSource getMetricType();

    /**
     * Deletes the temporary file related to this metrics generator
     */
    abstract void deleteMetricFile();
}
