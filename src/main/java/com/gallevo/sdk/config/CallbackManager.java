package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.gallevo.sdk.GallevoIssueType;
import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GallevoSettingWarning;
import com.gallevo.sdk.GallevoSettings;
import com.gallevo.sdk.GallevoSettingsCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Works out the settings errors and warnings ({@link GallevoSettings}) on a background task and
 * hands them to a settings callback. It is the state notifier of {@link SystemStateMonitor}. When
 * the presence of settings errors changes, a diagnostic entry is queued and the host receiver gets
 * the "com.gallevo.sdk.settings" broadcast (onGallevoSettingsConfigChanged).
 */
public final class CallbackManager {
    private static final String LOG_TAG = "CallbackManager";

    private final GallevoSharedPreferences settings;
    // Null for the mock drive manager, which queues no diagnostics.
    private final EventJsonBuilder eventJsonBuilder;
    // Null for the mock drive manager; the tasks then run on the AsyncTask pool.
    private final ScheduledExecutorService executor;

    /**
     * The last task started. Teardown cancels it, so its callback is not called.
     */
    AsyncTask task;

    public CallbackManager(GallevoSharedPreferences settings,
                           @Nullable EventJsonBuilder eventJsonBuilder,
                           @Nullable ScheduledExecutorService executor) {
        this.settings = settings;
        this.eventJsonBuilder = eventJsonBuilder;
        this.executor = executor;
    }

    /**
     * Checks the settings on a new task and records whether errors exist; a change is broadcast to
     * the host receiver. The callback, if any, gets the settings on the main thread.
     */
    public final void notifyChanged(Context context, @Nullable final GallevoSettingsCallback callback) {
        // The application context is kept because the task outlives this call.
        final Context appContext = context.getApplicationContext();
        AsyncTask<Void, Void, GallevoSettings> settingsTask = new AsyncTask<Void, Void, GallevoSettings>() {
            @Override
            protected GallevoSettings doInBackground(Void... voids) {
                GallevoSettings gallevoSettings = checkSettings(appContext);
                SettingsUtil.logSettings(gallevoSettings);
                boolean hasErrors = !gallevoSettings.errors.isEmpty();
                // Compared with the stored flag, so only a change queues a diagnostic and
                // broadcasts. Unchanged settings reach only the callback.
                if (hasErrors != settings.hasSettingsErrors()) {
                    settings.setSettingsErrors(hasErrors);
                    if (eventJsonBuilder != null) {
                        eventJsonBuilder.enqueueEvent("Diagnostic",
                                eventJsonBuilder.buildDiagnosticJson(Clock.getTimestamp(),
                                        SettingsKind.GallevoSettings),
                                SettingsUtil.toJson(gallevoSettings));
                    }
                    GallevoLogger.log(LOG_TAG, "notifyChanged", "Settings errors changed to %b", hasErrors);
                    Intent intent = new Intent("com.gallevo.sdk.settings");
                    // "data" tells whether the SDK was set up internally, and "warning" tells
                    // whether settings errors now exist.
                    intent.putExtra("data", settings.isSdkSetupInternally());
                    intent.putExtra("warning", hasErrors);
                    Broadcaster.sendBroadcast(appContext, intent);
                }
                return gallevoSettings;
            }

            @Override
            protected void onPostExecute(GallevoSettings gallevoSettings) {
                // onPostExecute runs on the main thread. A task cancelled by teardown skips it, so
                // the callback is not called.
                if (callback != null) {
                    callback.onComplete(gallevoSettings);
                }
            }
        };
        // Only the latest task is kept, so teardown cannot cancel an earlier task that is still
        // running.
        task = settingsTask;
        // Without an executor, tasks share AsyncTask's thread pool with the rest of the process.
        settingsTask.executeOnExecutor(executor != null ? executor : AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Errors: no fine location permission, high-accuracy location unusable, background
     * restriction, and power saver when it limits location. Power saver alone is a warning.
     */
    private static GallevoSettings checkSettings(Context context) {
        List<GallevoSettingError> errors = new ArrayList<>();
        List<GallevoSettingWarning> warnings = new ArrayList<>();
        if (!LocationUtils.hasFineLocationPermission(context)) {
            errors.add(new GallevoSettingError(GallevoIssueType.LOCATION_PERMISSION_DENIED));
        }
        // Null means high-accuracy location is usable.
        GallevoSettingError locationError = GooglePlayHelper.checkHighAccuracyLocation(context);
        if (locationError != null) {
            errors.add(locationError);
        }
        if (PowerUtils.isBackgroundRestricted(context)) {
            errors.add(new GallevoSettingError(GallevoIssueType.BACKGROUND_RESTRICTION_ENABLED));
        }
        // Power saver counts once: it is an error when it limits location, and otherwise a
        // warning.
        if (PowerUtils.isPowerSaveMode(context)) {
            if (PowerUtils.isLocationPowerSaveMode(context)) {
                errors.add(new GallevoSettingError(GallevoIssueType.POWER_SAVER_MODE_ENABLED));
            } else {
                warnings.add(new GallevoSettingWarning(GallevoIssueType.POWER_SAVER_MODE_ENABLED));
            }
        }
        return new GallevoSettings(errors, warnings);
    }
}
