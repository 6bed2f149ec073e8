/*
 * Keeps the SDK's persisted state as strings in one private SharedPreferences file, through a
 * single process-wide instance that caches most values in fields. getInstance must run first. On
 * its first call it opens the store, moves selected keys out of the app's default preferences
 * once, and converts a stored JSON sdk config into a base64 binary buffer. Setters update the
 * field and write to disk. Getters load from disk only while the field holds its not-loaded marker
 * (null or -1), then parse the text. clearCache drops the fields so later reads go back to disk,
 * and clear also erases the store.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.data.RecognizedActivity;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All the SDK states and configurations are stored here.
 */
public final class GallevoSharedPreferences {
    /**
     * -1 marks "not loaded yet". getConfigVersion and getLastSdkMetricTimestamp reread the store
     * while the field holds it, so a stored -1 is reread on every call.
     */
    private int configVersion = -1;
    private long lastSdkMetricTimestamp = -1;
    /**
     * Parsed form of binarySdkConfig. setBinarySdkConfig sets both fields together, and
     * getSdkConfig rebuilds this one lazily from the bytes.
     */
    private SdkConfig sdkConfig;

    /**
     * Created eagerly with no store attached. Its preferences field stays null until getInstance
     * is first called with a Context.
     */
    private static final GallevoSharedPreferences instance = new GallevoSharedPreferences();

    private GallevoSharedPreferences() {
    }

    /**
     * Keys that exist only in the app's default preferences. During the one-time migration
     * getInstance deletes them there and never copies them.
     */
    @VisibleForTesting
    enum LegacyKey {
        GALLEVO_AUTHENTICATION_RESPONSE("gallevo_authentication_response"),
        APPLICATION_KEY_STRING("gallevo_application_key"),
        USERID("gallevo_latest_userid"),
        BUILD_VERSION("kBuildVersionKey");

        final String value;

        LegacyKey(String value) {
            this.value = value;
        }
    }

    /**
     * Each value is the on-disk key in the private store, so renaming a value orphans data already
     * saved under the old name. The job timestamps use the job tags themselves as keys.
     */
    @VisibleForTesting
    enum PreferenceKey {
        SESSION_ID("gallevo_latest_session_id"),
        INSURANCE_PERIOD("gallevo_insurance_period"),
        TRACKING_ID("gallevo_latest_tracking_id"),
        GALLEVO_CONFIGURATION("gallevo_configuration"),
        LAST_AUTHENTICATION_SUCCESS_TIMESTAMP("gallevo_last_authentication_success"),
        GALLEVO_CONFIG_VERSION("gallevo_config_version"),
        APP_INTENT_SERVICE("gallevo_app_intent_service"),
        NOTIFICATION_PROVIDER_CLASS("gallevo_notification_provider"),
        GALLEVO_SDK_CONFIG("gallevo_sdk_config"),
        LAST_SAVED_DRIVER_KEY("last_saved_driver_key"),
        DEBUG_TIMESTAMP("debug_timestamp"),
        FEEDBACK_TIMESTAMP("gallevo_latest_feedback_timestamp"),
        LAST_SDK_METRIC_TIMESTAMP("gallevo_last_sdk_metric_timestamp"),
        LAST_UPLOAD_JOB_TIMESTAMP(JobScheduler.JobType.UPLOAD.getJobTag()),
        LAST_CLEANUP_JOB_TIMESTAMP(JobScheduler.JobType.CLEANUP.getJobTag()),
        LAST_LAME_DUCK_WATERMARK_TIMESTAMP(JobScheduler.JobType.LAME_DUCK_WATERMARK.getJobTag()),
        LAST_KILL_SWITCH_POLLER_TIMESTAMP(JobScheduler.JobType.KILL_SWITCH_POLLER.getJobTag()),
        LAST_RESET_CONNECTIONS_TIMESTAMP(JobScheduler.JobType.RESET_CONNECTIONS.getJobTag()),
        MIGRATED("gallevo_migrated"),
        LAST_ACTIVITY("gallevo_last_activity"),
        LAST_ACTIVITY_GENERATED_AT_TIMESTAMP("gallevo_last_activity_generated_at_timestamp"),
        LAST_ACTIVITY_TIMESTAMP("gallevo_last_activity_timestamp"),
        PARTIAL_TRIP_EXISTS("partial_trip_exists"),
        DRIVER_ID("gallevo_driver_id"),
        IS_SDK_SETUP_INTERNALLY("gallevo_is_sdk_setup_internally"),
        IS_SDK_SETUP_EXTERNALLY("gallevo_is_sdk_setup_externally"),
        LOCATION_MODE_STATE("location_mode_state"),
        GOOGLE_PLAY_LOCATION_STATE("google_play_location_state"),
        LOCATION_PERMISSION_STATE("location_settings_state"),
        SEND_LOCATION_SETTING_BROADCAST("send_location_setting_broadcast"),
        LAST_POWER_SAVER_MODE_STATUS("last_power_saver_mode_status"),
        PUBLIC_KEY_FOR_ENCRYPTION("public_key_for_encryption"),
        SETTINGS_ERRORS("settings_errors"),
        SETTINGS_WARNINGS("settings_warnings"),
        GALLEVO_BINARY_SDK_CONFIG("gallevo_binary_sdk_config");

        final String value;

        PreferenceKey(String value) {
            this.value = value;
        }
    }

    /**
     * Only these keys are copied from the default preferences into the private store during
     * migration. Any other legacy key is not carried over.
     */
    private final static EnumSet<PreferenceKey> keysToMigrate =
            EnumSet.of(PreferenceKey.SESSION_ID,
                    PreferenceKey.TRACKING_ID,
                    PreferenceKey.GALLEVO_CONFIGURATION,
                    PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP,
                    PreferenceKey.GALLEVO_CONFIG_VERSION,
                    PreferenceKey.APP_INTENT_SERVICE,
                    PreferenceKey.GALLEVO_SDK_CONFIG,
                    PreferenceKey.LAST_SAVED_DRIVER_KEY,
                    PreferenceKey.DEBUG_TIMESTAMP,
                    PreferenceKey.FEEDBACK_TIMESTAMP);


    /**
     * Null until getInstance runs. putValue and getValue dereference it, so any accessor that
     * reads or writes the store needs getInstance to have been called first.
     */
    private SharedPreferences preferences;

    /**
     * Synchronized on the class, so concurrent first calls run the setup once. Later calls return
     * the instance at once and ignore the Context.
     */
    @AnyThread
    public static synchronized GallevoSharedPreferences getInstance(Context context) {
        if (instance.preferences == null) {
            // The context is used only here, on the first call, to open the private store.
            SharedPreferences securePreferences =
                    context.getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE);

            // MIGRATED is set in both branches below, so the legacy copy runs at most once per
            // store. clear() erases the flag along with everything else, so a later process checks
            // the legacy store again.
            if (!securePreferences.getBoolean(PreferenceKey.MIGRATED.value, false)) {
                SharedPreferences legacyPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor securePreferencesEditor = securePreferences.edit();

                // The legacy configuration key is taken as the sign that old data exists. Without
                // it nothing is copied and only the flag is written.
                if (legacyPrefs.contains(PreferenceKey.GALLEVO_CONFIGURATION.value)) {
                    SharedPreferences.Editor legacyPrefsEditor = legacyPrefs.edit();
                    for (PreferenceKey preferenceKey : keysToMigrate) {
                        String key = preferenceKey.value;
                        try {
                            // getString throws ClassCastException when the legacy value was stored
                            // as another type. The catch then skips the key, and because remove
                            // comes after getString, that key stays in the legacy store.
                            String keyValue = legacyPrefs.getString(key, null);
                            if (keyValue != null) {
                                securePreferencesEditor.putString(key, keyValue);
                            }
                            // A key whose legacy value is absent (null) is still removed, which
                            // has no effect beyond the edit itself.
                            legacyPrefsEditor.remove(key);
                        } catch (ClassCastException ignored) {
                        }
                    }

                    // Keys that exist only in the legacy store are deleted in the same legacy
                    // edit, without being copied.
                    for (LegacyKey key : LegacyKey.values()) {
                        legacyPrefsEditor.remove(key.value);
                    }
                    // Both editors use apply, so the writes reach disk asynchronously, while each
                    // store's in-memory view reflects them at once.
                    securePreferencesEditor.putBoolean(PreferenceKey.MIGRATED.value, true);
                    securePreferencesEditor.apply();
                    legacyPrefsEditor.apply();
                } else {
                    // With no legacy data, only the flag is written, so the legacy check is
                    // skipped from now on.
                    securePreferencesEditor.putBoolean(PreferenceKey.MIGRATED.value, true);
                    securePreferencesEditor.apply();
                }
            }

            // Assigned before the binary migration below, because setBinarySdkConfig writes
            // through putValue, which needs this field.
            instance.preferences = securePreferences;


            // Migrate from strings to binary buffers
            final String sdkConfigJson =
                    securePreferences.getString(PreferenceKey.GALLEVO_SDK_CONFIG.value, null);
            final String binarySdkConfig =
                    securePreferences.getString(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG.value, null);
            // Runs only when no binary config exists yet and a JSON one does, so a store that was
            // already converted is left alone.
            if (binarySdkConfig == null && sdkConfigJson != null) {
                final SdkConfig config = SdkConfigSerializer.fromJson(sdkConfigJson);
                // An unparseable JSON config is logged and kept in the store. Since this block
                // runs only when the store handle is still null, the conversion is tried again in
                // the next process.
                if (config == null) {
                    GallevoLogger.debug("GallevoSharedPreferences", "migrateSdkConfig",
                            "Cannot build sdk config from string: " + sdkConfigJson);
                } else {
                    // Store as binary buffer
                    instance.setBinarySdkConfig(SdkConfigSerializer.toBinary(config));
                    // remove the json string
                    instance.preferences.edit().remove(PreferenceKey.GALLEVO_SDK_CONFIG.value)
                            .apply();
                }
            }
        }

        return instance;
    }

    /**
     * Resets each cached field to its not-loaded marker without touching the store, so later
     * getters reload from disk. The store handle is kept, so getInstance does not rerun its setup.
     */
    public static synchronized void clearCache() {
        instance.configVersion = -1;
        instance.lastSdkMetricTimestamp = -1;
        instance.driverId = null;
        instance.sdkConfig = null;
        instance.lastAuthenticationSuccessTimestamp = null;
        instance.debugTimestamp = null;
        instance.appIntentServiceClass = null;
        instance.sessionId = null;
        instance.insurancePeriod = null;
        instance.lastSavedDriverKey = null;
        instance.trackingId = null;
        instance.feedbackTimestamp = null;
        instance.notificationProviderClass = null;
        instance.isSdkSetupInternally = null;
        instance.isSdkSetupExternally = null;
        instance.isAppIntentServiceValid = null;
        instance.isNotificationProviderValid = null;
        instance.lastUploadJobTimestamp = null;
        instance.partialTripExists = null;
        instance.lastPowerSaverModeStatus = null;
        instance.lastResetConnectionsTimestamp = null;
        instance.locationModeState = null;
        instance.locationPermissionState = null;
        instance.googlePlayLocationState = null;
        instance.settingsErrors = null;
        instance.settingsWarnings = null;
        instance.binarySdkConfig = null;
    }

    /**
     * Uses commit rather than apply so the erase is on disk when the method returns, and the lint
     * warning for that is suppressed. The cache is dropped first so that no field keeps a value
     * the store no longer holds.
     */
    @SuppressLint("ApplySharedPref")
    public final synchronized void clear() {
        GallevoSharedPreferences.clearCache();

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * A null configuration, or one whose toJson returns null, removes the stored JSON and sets
     * version -1. Otherwise the JSON text is stored with version 3, the only version
     * getConfiguration accepts.
     */
    public final synchronized void setConfiguration(GallevoConfiguration configuration) {
        boolean isConfigurationJsonEmpty = true;
        JSONObject configJson = null;

        if (configuration != null) {
            configJson = configuration.toJson();
            if (configJson != null) {
                isConfigurationJsonEmpty = false;
            }
        }

        if (isConfigurationJsonEmpty) {
            putValue(PreferenceKey.GALLEVO_CONFIGURATION, null);
            setConfigVersion(-1);
        } else {
            String configJsonString = configJson.toString();
            GallevoLogger.debug(
                    "GallevoSharedPreferences",
                    "setConfiguration",
                    "Saving config json: %s",
                    configJsonString);
            putValue(PreferenceKey.GALLEVO_CONFIGURATION, configJsonString);
            setConfigVersion(3);
        }
    }

    public final synchronized GallevoConfiguration getConfiguration() {
        final int configVersion = getConfigVersion();
        // Only version 3 is accepted. -1 (nothing stored) and any other number give null without
        // reading the JSON.
        if (configVersion == -1 || 3 != configVersion) {
            return null;
        }

        final String configJsonString = getValue(PreferenceKey.GALLEVO_CONFIGURATION);
        if (configJsonString == null) {
            return null;
        }

        // Malformed stored JSON gives null instead of an exception.
        try {
            JSONObject configJson = new JSONObject(configJsonString);
            return new GallevoConfiguration(configJson);
        } catch (JSONException ex) {
            ErrorReporter.noOp();
            return null;
        }
    }

    /**
     * Null when getConfiguration finds no usable stored configuration.
     */
    private synchronized GallevoDriveDetectionMode getConfigDriveDetectionMode() {
        GallevoConfiguration config = getConfiguration();
        if (config == null) {
            return null;
        }
        return config.getGallevoDriveDetectionMode();
    }

    /**
     * INSURANCE is resolved through the insurance period. INSURANCE with Period1 gives AUTO_ON,
     * and INSURANCE with any other period or none gives AUTO_OFF. Every other mode is returned as
     * is, including null when no configuration is stored. For example, INSURANCE with a null
     * period yields AUTO_OFF.
     */
    public final synchronized GallevoDriveDetectionMode getDriveDetectionMode() {
        GallevoDriveDetectionMode mode = getConfigDriveDetectionMode();
        return mode == GallevoDriveDetectionMode.INSURANCE && getInsurancePeriod() ==
                DrivePeriod.Period1 ? GallevoDriveDetectionMode.AUTO_ON :
                mode == GallevoDriveDetectionMode.INSURANCE ?
                        GallevoDriveDetectionMode.AUTO_OFF :
                        mode;
    }

    /**
     * Updates the cache and the store together so both hold the same number. -1 doubles as the
     * cache's not-loaded marker.
     */
    @VisibleForTesting
    private synchronized void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
        putValue(PreferenceKey.GALLEVO_CONFIG_VERSION, String.valueOf(configVersion));
    }

    /**
     * A missing store value returns -1 and leaves the cache at -1, so the store is read again next
     * time. A non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private synchronized int getConfigVersion() {
        if (this.configVersion == -1) {
            String configVersionString = getValue(PreferenceKey.GALLEVO_CONFIG_VERSION);
            if (configVersionString == null) {
                return -1;
            }
            this.configVersion = Integer.parseInt(configVersionString);
        }
        return this.configVersion;
    }

    public final synchronized String getApplicationId() {
        // getSdkConfig() may return null before the first successful authentication, and then
        // there is no application id.
        SdkConfig sdkConfig = getSdkConfig();
        if (sdkConfig == null) {
            return null;
        }
        // The application id is taken from the decoded sdk key. A key that cannot be decoded gives
        // null.
        SdkKey decoded = SdkKeyCodec.decodeSdkKey(sdkConfig.sdkKey);
        return decoded != null ? decoded.applicationId : null ;
    }

    /**
     * Sets the logger's minimum level from the save level in the current config's log settings. It
     * falls back to Info when that level is null or when no config is given. Callers pass
     * this.sdkConfig, which is the object the body actually reads.
     */
    private void updateLogLevel(SdkConfig sdkConfig) {
        if (sdkConfig != null) {

            SdkLogConfig primary = SdkConfigSerializer.getLogConfig(this.sdkConfig);
            final LogCategory logCategory = primary.saveLevel;

            GallevoLogger.minLogLevel = GallevoLogger.toAndroidLevel(logCategory != null ? logCategory : LogCategory.Info);
        } else  {
            GallevoLogger.minLogLevel = GallevoLogger.toAndroidLevel(LogCategory.Info);
        }
    }

    /**
     * Raw bytes of the sdk config, with null meaning not loaded. The store keeps them as base64
     * text under GALLEVO_BINARY_SDK_CONFIG.
     */
    private byte[] binarySdkConfig;
    /**
     * Keeps three things in step, the base64 text on disk, the raw bytes and the parsed config,
     * and then refreshes the log level. Null removes the stored value and clears both caches,
     * which resets the log level to Info.
     */
    @VisibleForTesting
    private synchronized void setBinarySdkConfig(@Nullable byte[] sdkConfigBytes) {
        if (sdkConfigBytes == null) {
            putValue(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG, null);
            this.sdkConfig = null;
            this.binarySdkConfig = null;
        } else {
            String base64 = Base64.encodeToString(sdkConfigBytes, Base64.DEFAULT);
            putValue(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG, base64);
            this.sdkConfig = SdkConfigSerializer.fromBinary(sdkConfigBytes);
            this.binarySdkConfig = sdkConfigBytes;
        }

        updateLogLevel(this.sdkConfig);
    }

    /**
     * The sdk settings, as serialized binary buffers.
     * This is used to store the sdkSettings on disk.
     */
    @Nullable
    public final synchronized byte[] getBinarySdkConfig(){
        // Decoded once and cached until setBinarySdkConfig replaces it or clearCache drops it.
        if (this.binarySdkConfig == null) {
            String base64 = getValue(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG);
            if (base64 == null) {
                return null;
            }

            this.binarySdkConfig = Base64.decode(base64, Base64.DEFAULT);
        }

        return this.binarySdkConfig;
    }

    /**
     * The sdk settings, parsed from the stored binary buffer.
     */
    @Nullable
    public final synchronized SdkConfig getSdkConfig() {
        // If fromBinary yields null, the cache stays null, so parsing is retried on each call. A
        // successful parse also refreshes the log level, because a config loaded from disk has not
        // passed through setBinarySdkConfig.
        if (this.sdkConfig == null) {
            byte[] binarySdkConfig = getBinarySdkConfig();
            if (binarySdkConfig == null) {
                return null;
            }
            this.sdkConfig = SdkConfigSerializer.fromBinary(binarySdkConfig);
            updateLogLevel(this.sdkConfig);
        }
        return this.sdkConfig;
    }

    private Long lastAuthenticationSuccessTimestamp;

    /**
     * A null timestamp removes the stored value. The cache is set after the write.
     */
    @VisibleForTesting
    private synchronized void setLastAuthenticationSuccessTimestamp(Long timestamp) {
        if (timestamp == null) {
            putValue(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP, null);
        } else {
            putValue(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP, timestamp.toString());
        }
        this.lastAuthenticationSuccessTimestamp = timestamp;
    }

    /**
     * Returns -1 when no success was ever stored. The boxed cache then stays null, so the store is
     * read again on the next call.
     */
    public final synchronized Long getLastAuthenticationSuccessTimestamp() {
        if (this.lastAuthenticationSuccessTimestamp == null) {
            String timestampString =
                    getValue(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP);
            if (timestampString != null) {
                this.lastAuthenticationSuccessTimestamp = Long.parseLong(timestampString);
            }
        }

        return this.lastAuthenticationSuccessTimestamp == null ? -1 :
                this.lastAuthenticationSuccessTimestamp;
    }

    private Long debugTimestamp;
    public final synchronized void setDebugTimestamp(Long timestamp) {
        if (timestamp == null) {
            putValue(PreferenceKey.DEBUG_TIMESTAMP, null);
        } else {
            putValue(PreferenceKey.DEBUG_TIMESTAMP, timestamp.toString());
        }

        this.debugTimestamp = timestamp;
    }

    /**
     * Unlike the job timestamps, this returns null rather than -1 when nothing is stored.
     */
    public final synchronized Long getDebugTimestamp() {
        if (this.debugTimestamp == null) {
            String timestampString = getValue(PreferenceKey.DEBUG_TIMESTAMP);

            if (timestampString == null) {
                return null;
            }

            this.debugTimestamp = Long.parseLong(timestampString);
        }
        return this.debugTimestamp;
    }

    private Long feedbackTimestamp;
    public final synchronized void setFeedbackTimestamp(Long timestamp) {
        if (timestamp == null) {
            putValue(PreferenceKey.FEEDBACK_TIMESTAMP, null);
        } else {
            putValue(PreferenceKey.FEEDBACK_TIMESTAMP, timestamp.toString());
        }

        this.feedbackTimestamp = timestamp;
    }

    /**
     * Same lazy pattern as getDebugTimestamp: null when unset, and cached once parsed.
     */
    public final synchronized Long getFeedbackTimestamp() {
        if (this.feedbackTimestamp == null) {
            String timestampString = getValue(PreferenceKey.FEEDBACK_TIMESTAMP);

            if (timestampString == null) {
                return null;
            }

            this.feedbackTimestamp = Long.parseLong(timestampString);
        }
        return this.feedbackTimestamp;
    }

    /**
     * The store holds only the class name. The loaded Class object is cached here.
     */
    private Class<? extends GallevoBroadcastReceiver> appIntentServiceClass;

    /**
     * Resets the validity cache so that isAppIntentServiceValid recomputes against the new value.
     */
    public final synchronized void setAppIntentServiceClass(@Nullable Class<? extends GallevoBroadcastReceiver> appIntentServiceClass) {
        this.appIntentServiceClass = appIntentServiceClass;
        putValue(PreferenceKey.APP_INTENT_SERVICE, appIntentServiceClass == null ? null : appIntentServiceClass.getName());
        this.isAppIntentServiceValid = null;
    }

    public final synchronized Class<? extends GallevoBroadcastReceiver> getAppIntentServiceClass() {
        if (this.appIntentServiceClass == null) {
            String className = getValue(PreferenceKey.APP_INTENT_SERVICE);

            if (className != null) {
                try {
                    // The class is loaded by name through this class's class loader. A missing
                    // class, or one that is not a GallevoBroadcastReceiver, leaves the cache
                    // null, and the lookup is retried on the next call.
                    Class<?> cls = GallevoSharedPreferences.instance.getClass().getClassLoader().loadClass(className);
                    if (GallevoBroadcastReceiver.class.isAssignableFrom(cls)) {
                        this.appIntentServiceClass = (Class<? extends GallevoBroadcastReceiver>) cls;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        }

        return this.appIntentServiceClass;
    }

    private Boolean isAppIntentServiceValid;
    /**
     * True when the stored name loads as a GallevoBroadcastReceiver, or when no name is stored.
     * False only when a name is stored but cannot be resolved, for example the name of a class no
     * longer in the app. The result is cached until the class is set again or the cache is
     * cleared.
     */
    public final synchronized boolean isAppIntentServiceValid() {
        if (this.isAppIntentServiceValid == null) {
            this.isAppIntentServiceValid = getAppIntentServiceClass() != null
                    || getValue(PreferenceKey.APP_INTENT_SERVICE) == null;
        }
        return this.isAppIntentServiceValid;
    }

    private Boolean isNotificationProviderValid;
    public final synchronized boolean isNotificationProviderValid(Context context) {
        if (this.isNotificationProviderValid == null) {
            // A provider class is needed only when the manifest allows foreground mode. The
            // result is cached, so a later manifest-dependent change is not seen until the
            // provider is set again or the cache is cleared.
            this.isNotificationProviderValid = !ManifestFlags.isForegroundAllowed(context)
                    || getNotificationProviderClass() != null;
        }
        return this.isNotificationProviderValid;
    }

    /**
     * Writes asynchronously with apply. A null value removes the key, as SharedPreferences.Editor
     * documents for putString, so getValue then returns null.
     */
    private void putValue(PreferenceKey key, String value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(key.value, value);
        editor.apply();
    }

    /**
     * Returns null for a missing key. A key holding a non-string value makes getString throw
     * ClassCastException.
     */
    private String getValue(PreferenceKey key) {
        return this.preferences.getString(key.value, null);
    }

    private String sessionId;

    /**
     * A null id removes the stored value.
     */
    public final synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        putValue(PreferenceKey.SESSION_ID, sessionId);
    }

    private DrivePeriod insurancePeriod;

    /**
     * Stored by enum constant name, so renaming a DrivePeriod constant stops older stored values
     * from being read.
     */
    public final synchronized void setInsurancePeriod(DrivePeriod insurancePeriod) {
        this.insurancePeriod = insurancePeriod;
        putValue(PreferenceKey.INSURANCE_PERIOD, insurancePeriod == null ? null : insurancePeriod.name());
    }

    /**
     * DrivePeriod.valueOf throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    public final synchronized DrivePeriod getInsurancePeriod() {
        if (this.insurancePeriod == null) {
            String insurancePeriodStr = getValue(PreferenceKey.INSURANCE_PERIOD);
            if (insurancePeriodStr != null) {
                this.insurancePeriod = DrivePeriod.valueOf(insurancePeriodStr);
            }
        }

        return this.insurancePeriod;
    }

    public final synchronized String getSessionId() {
        if (this.sessionId == null) {
            this.sessionId = getValue(PreferenceKey.SESSION_ID);
        }
        return getValue(PreferenceKey.SESSION_ID);
    }

    private String lastSavedDriverKey;

    public final synchronized void setLastSavedDriverKey(String lastSavedDriverKey) {
        this.lastSavedDriverKey = lastSavedDriverKey;
        putValue(PreferenceKey.LAST_SAVED_DRIVER_KEY, lastSavedDriverKey);
    }

    public final synchronized String getLastSavedDriverKey() {
        if (this.lastSavedDriverKey == null) {
            this.lastSavedDriverKey = getValue(PreferenceKey.LAST_SAVED_DRIVER_KEY);
        }
        return this.lastSavedDriverKey;
    }

    private String trackingId;

    public final synchronized void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
        putValue(PreferenceKey.TRACKING_ID, trackingId);
    }

    public final synchronized String getTrackingId() {
        if (this.trackingId == null) {
            this.trackingId = getValue(PreferenceKey.TRACKING_ID);
        }
        return this.trackingId;
    }

    /**
     * Storing -1 leaves the cache at its not-loaded marker, so the getter rereads the store on
     * every call.
     */
    public final synchronized void setLastSdkMetricTimestamp(long lastSdkMetricTimestamp) {
        this.lastSdkMetricTimestamp = lastSdkMetricTimestamp;
        putValue(PreferenceKey.LAST_SDK_METRIC_TIMESTAMP, String.valueOf(lastSdkMetricTimestamp));
    }

    /**
     * Returns -1 when nothing is stored.
     */
    public final synchronized long getLastSdkMetricTimestamp() {
        if (this.lastSdkMetricTimestamp == -1) {
            String lastSdkMetricTimestampString = getValue(PreferenceKey.LAST_SDK_METRIC_TIMESTAMP);
            if (lastSdkMetricTimestampString != null) {
                this.lastSdkMetricTimestamp = Long.parseLong(lastSdkMetricTimestampString);
            }
        }
        return this.lastSdkMetricTimestamp;
    }

    private Long lastUploadJobTimestamp;
    /**
     * The cache is boxed, so null means not loaded and a stored -1 is cached like any other value.
     */
    public final synchronized void setLastUploadJobTimestamp(long lastUploadJobTimestamp) {
        this.lastUploadJobTimestamp = lastUploadJobTimestamp;
        putValue(PreferenceKey.LAST_UPLOAD_JOB_TIMESTAMP, String.valueOf(lastUploadJobTimestamp));
    }

    /**
     * Returns -1 when nothing is stored.
     */
    public final synchronized long getLastUploadJobTimestamp() {
        if (this.lastUploadJobTimestamp == null) {
            String lastUploadJobTimestampString = getValue(PreferenceKey.LAST_UPLOAD_JOB_TIMESTAMP);
            if (lastUploadJobTimestampString != null) {
                this.lastUploadJobTimestamp = Long.parseLong(lastUploadJobTimestampString);
            }
        }
        return this.lastUploadJobTimestamp == null ? -1 : this.lastUploadJobTimestamp;
    }

    /**
     * The cleanup and lame-duck timestamps have no cache. Each getter reads and parses the store
     * on every call and returns -1 when the key is absent.
     */
    public final synchronized void setLastCleanupJobTimestamp(long timestamp) {
        putValue(PreferenceKey.LAST_CLEANUP_JOB_TIMESTAMP, String.valueOf(timestamp));
    }

    public final synchronized long getLastCleanupJobTimestamp() {
        String lastCleanupJobTimestampString = getValue(PreferenceKey.LAST_CLEANUP_JOB_TIMESTAMP);

        return lastCleanupJobTimestampString == null ? -1 : Long.parseLong(lastCleanupJobTimestampString);
    }

    public final synchronized void setLastLameDuckWatermarkTimestamp(long timestamp) {
        putValue(PreferenceKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP, String.valueOf(timestamp));
    }

    public final synchronized long getLastLameDuckWatermarkTimestamp() {
        String lastLameDuckWatermarkTimestampStr =
                getValue(PreferenceKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP);

        return lastLameDuckWatermarkTimestampStr == null ? -1 : Long.parseLong(lastLameDuckWatermarkTimestampStr);
    }

    public final synchronized void setLastKillSwitchPollerTimestamp(long timestamp) {
        putValue(PreferenceKey.LAST_KILL_SWITCH_POLLER_TIMESTAMP, String.valueOf(timestamp));
    }

    private Long lastResetConnectionsTimestamp;

    public final synchronized void setLastResetConnectionsTimestamp(long lastResetConnectionsTimestamp) {
        this.lastResetConnectionsTimestamp = lastResetConnectionsTimestamp;
        putValue(PreferenceKey.LAST_RESET_CONNECTIONS_TIMESTAMP, String.valueOf(lastResetConnectionsTimestamp));
    }

    /**
     * Returns -1 when nothing is stored. The cache fills on the first successful read.
     */
    public final synchronized long getLastResetConnectionsTimestamp() {
        if (this.lastResetConnectionsTimestamp == null) {
            String lastResetConnectionsTimestampString = getValue(PreferenceKey.LAST_RESET_CONNECTIONS_TIMESTAMP);
            if (lastResetConnectionsTimestampString != null) {
                this.lastResetConnectionsTimestamp = Long.parseLong(lastResetConnectionsTimestampString);
            }
        }
        return this.lastResetConnectionsTimestamp == null ? -1 : this.lastResetConnectionsTimestamp;
    }

    private Class<? extends GallevoNotificationProvider> notificationProviderClass;

    /**
     * Resets the validity cache that isNotificationProviderValid reads.
     */
    public final synchronized void setNotificationProviderClass(Class<? extends GallevoNotificationProvider> notificationProviderClass) {
        this.notificationProviderClass = notificationProviderClass;
        putValue(PreferenceKey.NOTIFICATION_PROVIDER_CLASS, notificationProviderClass == null ? null : notificationProviderClass.getName());
        this.isNotificationProviderValid = null;
    }

    /**
     * Resolves the stored name the same way getAppIntentServiceClass does, with
     * GallevoNotificationProvider as the required supertype.
     */
    public final synchronized Class<? extends GallevoNotificationProvider> getNotificationProviderClass() {
        if (this.notificationProviderClass == null) {
            String className = getValue(PreferenceKey.NOTIFICATION_PROVIDER_CLASS);

            if (className != null) {
                try {
                    Class<?> cls = GallevoSharedPreferences.instance.getClass().getClassLoader().loadClass(className);
                    if (GallevoNotificationProvider.class.isAssignableFrom(cls)) {
                        this.notificationProviderClass = (Class<? extends GallevoNotificationProvider>) cls;
                    }
                } catch (ClassNotFoundException ignored) {
                }
            }
        }

        return this.notificationProviderClass;
    }

    private Boolean partialTripExists;
    public final synchronized void setPartialTripExists(boolean partialTripExists) {
        this.partialTripExists = partialTripExists;
        putValue(PreferenceKey.PARTIAL_TRIP_EXISTS, String.valueOf(partialTripExists));
    }

    @AnyThread
    public final synchronized boolean isPartialTripExists() {
        if (this.partialTripExists == null) {
            String partialTripExistsString = getValue(PreferenceKey.PARTIAL_TRIP_EXISTS);
            if (partialTripExistsString != null) {
                this.partialTripExists = Boolean.parseBoolean(partialTripExistsString);
            }
        }

        return this.partialTripExists == null ? false : this.partialTripExists;
    }

    /**
     * The three parts are written by separate apply calls. A null activity name removes
     * LAST_ACTIVITY, and after that getLastActivity returns null.
     */
    public final synchronized void setLastActivity(RecognizedActivity activity) {
        putValue(PreferenceKey.LAST_ACTIVITY, activity.activity);
        putValue(PreferenceKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP, String.valueOf(activity.generatedAtTimestamp));
        putValue(PreferenceKey.LAST_ACTIVITY_TIMESTAMP, String.valueOf(activity.timestamp));
    }

    @Nullable
    public final synchronized RecognizedActivity getLastActivity() {
        String activityString = getValue(PreferenceKey.LAST_ACTIVITY);
        String timestampString = getValue(PreferenceKey.LAST_ACTIVITY_TIMESTAMP);
        String generatedAtTimestampString = getValue(PreferenceKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP);

        if (activityString != null && timestampString != null && generatedAtTimestampString != null) {
            RecognizedActivity lastActivity = new RecognizedActivity();
            lastActivity.activity = activityString;
            lastActivity.generatedAtTimestamp = Long.parseLong(generatedAtTimestampString);
            lastActivity.timestamp = Long.parseLong(timestampString);
            return lastActivity;
        }

        return null;
    }

    private String driverId;
    public final synchronized void setDriverId(String driverId) {
        this.driverId = driverId;
        putValue(PreferenceKey.DRIVER_ID, driverId);
    }

    /**
     * Reads the store while the cache is null, so an unset id is looked up again on each call.
     */
    public final synchronized String getDriverId() {
        if (this.driverId == null) {
            this.driverId = getValue(PreferenceKey.DRIVER_ID);
        }
        return this.driverId;
    }

    private Boolean locationPermissionState;
    public final synchronized void setLocationPermissionState(boolean locationPermissionState) {
        this.locationPermissionState = locationPermissionState;
        putValue(PreferenceKey.LOCATION_PERMISSION_STATE, String.valueOf(locationPermissionState));
    }

    private Integer locationModeState;
    public final synchronized void setLocationModeState(int locationModeState) {
        this.locationModeState = locationModeState;
        putValue(PreferenceKey.LOCATION_MODE_STATE, String.valueOf(locationModeState));
    }

    /**
     * Returns -1 when no mode has been stored.
     */
    public final synchronized int getLocationModeState() {
        if (this.locationModeState == null) {
            String locationModeStateString = getValue(PreferenceKey.LOCATION_MODE_STATE);
            if (locationModeStateString != null) {
                this.locationModeState = Integer.parseInt(locationModeStateString);
            }
        }

        return this.locationModeState == null ? -1 : this.locationModeState;
    }

    /**
     * Returns false when nothing is stored.
     */
    public final synchronized boolean isLocationPermissionGranted() {
        if (this.locationPermissionState == null) {
            String locationPermissionStateString = getValue(PreferenceKey.LOCATION_PERMISSION_STATE);
            if (locationPermissionStateString != null) {
                this.locationPermissionState = Boolean.parseBoolean(locationPermissionStateString);
            }
        }

        return this.locationPermissionState == null ? false : this.locationPermissionState;
    }

    /**
     * Only a response that came from the network with status 200 is applied. Its body becomes the
     * binary sdk config, the config version becomes 3 and the success time is recorded. A null
     * response clears all three. Any other response, such as a 404 or one not from the network,
     * leaves the stored state unchanged.
     */
    public final synchronized void applyAuthenticateResponse(AuthenticateResponse authResponse) {
        if (authResponse == null) {
            setBinarySdkConfig((byte[]) null);
            setConfigVersion(-1);
            setLastAuthenticationSuccessTimestamp(null);
        }
        else if (authResponse.fromNetwork && authResponse.statusCode == 200)
        {
            // The sdk response is stored as binary
            // This also updates the SdkConfig
            setBinarySdkConfig(authResponse.body);
            setConfigVersion(3);
            setLastAuthenticationSuccessTimestamp(Clock.getTimestamp());
        }
    }

    private Boolean lastPowerSaverModeStatus;
    public final synchronized void setLastPowerSaverModeStatus(boolean lastPowerSaverModeStatus) {
        this.lastPowerSaverModeStatus = lastPowerSaverModeStatus;
        putValue(PreferenceKey.LAST_POWER_SAVER_MODE_STATUS, String.valueOf(lastPowerSaverModeStatus));
    }

    /**
     * Returns false when nothing is stored.
     */
    public final synchronized boolean isPowerSaverModeOn() {
        if (this.lastPowerSaverModeStatus == null) {
            String lastPowerSaverModeStatusString = getValue(PreferenceKey.LAST_POWER_SAVER_MODE_STATUS);
            if (lastPowerSaverModeStatusString != null) {
                this.lastPowerSaverModeStatus = Boolean.parseBoolean(lastPowerSaverModeStatusString);
            }
        }

        return this.lastPowerSaverModeStatus == null ? false : this.lastPowerSaverModeStatus;
    }

    private Boolean googlePlayLocationState;

    private Boolean settingsErrors;
    public final synchronized void setSettingsErrors(boolean settingsErrors) {
        putValue(PreferenceKey.SETTINGS_ERRORS, String.valueOf(settingsErrors));
        this.settingsErrors = settingsErrors;
    }

    /**
     * Boolean.valueOf treats only a case-insensitive "true" as true. A missing value gives false.
     */
    public final synchronized boolean hasSettingsErrors() {
        if (this.settingsErrors == null) {
            String backingStoreValue = getValue(PreferenceKey.SETTINGS_ERRORS);
            if (backingStoreValue != null) {
                this.settingsErrors = Boolean.valueOf(backingStoreValue);
            }
        }
        return this.settingsErrors == null? false : this.settingsErrors;
    }

    private Boolean settingsWarnings;
    public final synchronized void setSettingsWarnings(boolean settingsWarnings) {
        putValue(PreferenceKey.SETTINGS_WARNINGS, String.valueOf(settingsWarnings));
        this.settingsWarnings = settingsWarnings;
    }

    public final synchronized boolean hasSettingsWarnings() {
        if (this.settingsWarnings == null) {
            String backingStoreValue = getValue(PreferenceKey.SETTINGS_WARNINGS);
            if (backingStoreValue != null) {
                this.settingsWarnings = Boolean.valueOf(backingStoreValue);
            }
        }
        return this.settingsWarnings == null? false : this.settingsWarnings;
    }

    private Boolean isSdkSetupInternally;

    /**
     * Compares by identity with Boolean.TRUE. This works because both the setter and the parse
     * autobox through Boolean.valueOf, which returns the shared TRUE and FALSE instances. A
     * missing value gives false.
     */
    public final synchronized boolean isSdkSetupInternally() {
        if (this.isSdkSetupInternally == null) {
            String isSdkSetupInternallyString =
                    getValue(PreferenceKey.IS_SDK_SETUP_INTERNALLY);
            if (isSdkSetupInternallyString != null) {
                this.isSdkSetupInternally = Boolean.parseBoolean(isSdkSetupInternallyString);
            }
        }
        return this.isSdkSetupInternally == Boolean.TRUE;
    }

    public final synchronized void setSdkSetupInternally(boolean isSdkSetupInternally) {
        this.isSdkSetupInternally = isSdkSetupInternally;
        putValue(PreferenceKey.IS_SDK_SETUP_INTERNALLY, String.valueOf(isSdkSetupInternally));
    }

    private Boolean isSdkSetupExternally;

    /**
     * Same rule as isSdkSetupInternally: false unless true was stored.
     */
    public final synchronized boolean isSdkSetupExternally() {
        if (this.isSdkSetupExternally == null) {
            String isSdkSetupExternallyString =
                    getValue(PreferenceKey.IS_SDK_SETUP_EXTERNALLY);
            if (isSdkSetupExternallyString != null) {
                this.isSdkSetupExternally = Boolean.parseBoolean(isSdkSetupExternallyString);
            }
        }
        return this.isSdkSetupExternally == Boolean.TRUE;
    }

    public final synchronized void setSdkSetupExternally(boolean isSdkSetupExternally) {
        this.isSdkSetupExternally = isSdkSetupExternally;
        putValue(PreferenceKey.IS_SDK_SETUP_EXTERNALLY, String.valueOf(isSdkSetupExternally));
    }

    @Nullable
    public final synchronized String getPublicKeyForEncryption(){
        return getValue(PreferenceKey.PUBLIC_KEY_FOR_ENCRYPTION);
    }

    /**
     * A null key removes the stored value.
     */
    public final synchronized void setPublicKeyForEncryption(String publicKey) {
        putValue(PreferenceKey.PUBLIC_KEY_FOR_ENCRYPTION, publicKey);
    }
}
