package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricGeneratorManager extends FilteredReceiver {

    public final Context context;
    public boolean enabled = true;

    private List<MetricGenerator> generators;
    private final GallevoSharedPreferences metricStore;
    private final DataStore dataStore;

    public MetricGeneratorManager(final Context context, final DataStore dataStore) {
        this.context = context;
        this.dataStore = dataStore;
        this.metricStore = GallevoSharedPreferences.getInstance(context);

        // -1 means no metric period has started, so the first one begins at construction.
        if (-1L == metricStore.getLastSdkMetricTimestamp()) {
            metricStore.setLastSdkMetricTimestamp(Clock.getTimestamp());
        }

        // Before registering this BroadcastReceiver, ensure that all MetricGenerators are initialized
        this.generators = createGenerators(context, dataStore);

        IntentFilter filter = new IntentFilter();
        // Add the union of getActions(...) for all of this manager's generators
        for (final MetricGenerator g : generators) {
            for (final String action : g.getActions()) {
                filter.addAction(action);
            }
        }

        register(BroadcastHelper.getInstance(context), filter);
    }

    @Override
    public final void handleIntent(final Context context, final Intent intent) {

        if (!enabled) {
            return;
        }

        long currentTimestamp = Clock.getTimestamp();
        long lastMetricTimestampMilliSec =
                    metricStore.getLastSdkMetricTimestamp();

        if (-1L
                    == lastMetricTimestampMilliSec) {
            metricStore.setLastSdkMetricTimestamp(
                        currentTimestamp);
            lastMetricTimestampMilliSec = currentTimestamp;
        }

        // Metrics are flushed only when an intent arrives more than a day after the last flush;
        // with no intents, nothing is sent.
        if (currentTimestamp - lastMetricTimestampMilliSec > Constants.MILLISEC_PER_DAY) {
            // Updated the metric generators with calls to takeJson() and then process the resulting metrics.
            for (final MetricGenerator generator : generators) {

                // takeJson also clears the generator, so every generator flushes in the same pass
                // and all share one time window.
                final JSONObject metrics = generator.takeJson();

                // to avoid sending blank metric jsons.
                if (metrics == null) {
                    continue;
                }

                final UsageSource metricSource = generator.getMetricType();

                // 1- Build the base JSONObject with the parameters already present in the GallevoSharedPreferences.
                // 2- We add the start and end times for the collected sdk usage metrics.
                // 3- We add the type of metric source, like activity recognition, network usage, etc.
                // 4- Finally we add the already generated sdk usage metrics specific to this source type.
                final JSONObject metricPayload = EventJsonBuilder.buildBaseJson(
                            metricStore, lastMetricTimestampMilliSec, currentTimestamp);
                try {
                    // A failed put is ignored, and the payload is still written without
                    // metricType.
                    metricPayload.put("metricType", metricSource.value);
                } catch (final JSONException e) {
                }

                dataStore.debugStore.insert(
                            new DebugDataStore.DebugDataEntry("SdkMetric",
                                               metricPayload,
                                               metrics));
            }

            // Update the SDK metric timestamp
            metricStore.setLastSdkMetricTimestamp(
                        currentTimestamp);
        }

        // The triggering intent is recorded after the flush, so it counts toward the new period.
        for (final MetricGenerator metricGenerator : generators) {
            metricGenerator.onIntent(intent);
        }
    }

    public static void deleteMetricFiles(Context context) {
        // The generators are built only to find their file paths; a null dataStore is passed
        // because no metrics are recorded.
        for (MetricGenerator generator : createGenerators(context, null)) {
            generator.deleteMetricFile();
        }
    }

    /**
     * Each constructor runs file migration and loading, so creating generators touches disk.
     */
    private static List<MetricGenerator> createGenerators(Context context, DataStore dataStore) {
        List<MetricGenerator> generators = new ArrayList<MetricGenerator>();

        generators.add(new NetworkMetricGenerator(context));
        generators.add(new InDetectionStateMetricGenerator(context));
        generators.add(new GpsUsageMetricGenerator(context));
        generators.add(new CpuMetricGenerator(context));
        generators.add(new ActivityUsageMetricGenerator(dataStore));
        generators.add(new JobSchedulerMetricGenerator(context));
        generators.add(new TripStateMachineMetricGenerator(context));
        generators.add(new DriveResumeMetricGenerator(context));
        generators.add(new DiskUsageMetricGenerator(context));

        return generators;
    }
}
