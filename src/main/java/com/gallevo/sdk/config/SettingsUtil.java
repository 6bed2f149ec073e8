/*
 * Reports a GallevoSettings result in two forms: debug log lines naming each error and warning
 * type, and a JSON object whose "errors" and "warnings" arrays hold SettingsEvent values.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.GallevoSettingError;
import com.gallevo.sdk.GallevoSettingWarning;
import com.gallevo.sdk.GallevoSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class SettingsUtil {

    public static void logSettings(GallevoSettings settings) {
        // These go through GallevoLogger.debug, which never prints to logcat and buffers only when
        // minLogLevel is DEBUG or lower.
        for (GallevoSettingError error : settings.errors) {
            GallevoLogger.debug("GallevoSettingsUtil", "logGallevoSettings",
                    "settings error: " + error.type.name());
        }

        for (GallevoSettingWarning warning : settings.warnings) {
            GallevoLogger.debug("GallevoSettingsUtil", "logGallevoSettings",
                    "settings warning: " + warning.type.name());
        }
    }

    public static JSONObject toJson(GallevoSettings gallevoSettings) {
        JSONObject settings = new JSONObject();
        JSONArray errors = new JSONArray();
        JSONArray warnings = new JSONArray();

        // Errors are mapped one by one. Both location settings error types map to
        // LocationSettings, so the array can repeat a value, and types without a mapping are
        // skipped by the continue.
        for (GallevoSettingError error : gallevoSettings.errors) {
            SettingsEvent event;
            switch (error.type) {
                case POWER_SAVER_MODE_ENABLED:
                    event = SettingsEvent.PowerSaverMode;
                    break;
                case BACKGROUND_RESTRICTION_ENABLED:
                    event = SettingsEvent.BackgroundRestriction;
                    break;
                case LOCATION_PERMISSION_DENIED:
                    event = SettingsEvent.LocationPermission;
                    break;
                case GOOGLE_PLAY_CONNECTION_ERROR:
                    event = SettingsEvent.PlayServicesConnectionError;
                    break;
                case LOCATION_SETTINGS_ERROR:
                case GOOGLE_PLAY_SETTINGS_ERROR:
                    event = SettingsEvent.LocationSettings;
                    break;
                case WIFI_SCANNING_DISABLED:
                    event = SettingsEvent.WifiScanning;
                    break;
                default:
                    continue;
            }
            errors.put(event.value);
        }

        for (GallevoSettingWarning warning : gallevoSettings.warnings) {
            // Only the power-saver warning is reported; every other warning type is left out of
            // the array.
            switch (warning.type) {
                case POWER_SAVER_MODE_ENABLED:
                    warnings.put(SettingsEvent.PowerSaverMode.value);
                    break;
            }
        }

        // If a put fails, the object is returned without the keys not yet added.
        try {
            settings.put("errors", errors);
            settings.put("warnings", warnings);
        } catch (JSONException e) {
        }

        return settings;
    }
}
