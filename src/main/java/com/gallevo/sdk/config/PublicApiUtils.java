/*
 * Glue between the public API and internal types. It runs SDK authentication and wraps the result,
 * and derives a short hashed driver ID. It converts internal events into public GallevoEvent
 * objects, parsing severity and speeding or turn details from the event's JSON data. It also
 * validates configuration strings and provides small helpers for handlers, configuration
 * comparison, recursive file deletion and reading the Android ID.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoEventSeverity;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoTurnDirection;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventSeverity;
import com.gallevo.sdk.swig.CHardTurnEvent;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class PublicApiUtils {

    public static AuthenticateResponse authenticateSdk(
            Context context,
            GallevoConfiguration configuration,
            String signature) {

        // Delegates the network work to SdkAuthClient, passing the signature in the installation
        // ID position.
        SdkAuthClient.AuthResponse response =
                SdkAuthClient.authenticate(
                        context,
                        configuration.getSdkKey(),
                        configuration.getDriverId(),
                        signature,
                        configuration.getDriverAttributes().getServiceLevel());

        // A null body with 401 or 403 is an expected rejection and is not logged; a null body with
        // any other status is logged as an error.
        if ((null == response.body)
                && (HttpsURLConnection.HTTP_UNAUTHORIZED != response.statusCode)
                && (HttpsURLConnection.HTTP_FORBIDDEN != response.statusCode)) {
            GallevoLogger.error(
                    "PublicAPIUtility",
                    "getAuthenticateSDKResponse",
                    "Failed to verify acme api key.");
        }

        AuthenticateResponse result =
                new AuthenticateResponse(response.body, response.statusCode);
        // Marks the wrapped result as coming from the network.
        result.fromNetwork = true;
        return result;
    }

    /**
     * Computes a device ID based on User ID, and some entropy from the device. The device ID
     * returned by this method has length of 12 bytes.
     */
    public static String computeDriverId(
            String packageName, String applicationId, String driverId, String androidId) {
        String encodedId = null;
        try {
            // Application ID, driver ID, Android ID and package name are fed into one SHA-1 digest
            // in that order; changing the order changes the resulting ID.
            MessageDigest digest = MessageDigest.getInstance("SHA1");

            /*
             * Following update() calls update the digest with information
             * about the device and the user.
             */
            digest.update(applicationId.getBytes());
            digest.update(driverId.getBytes());
            digest.update(androidId.getBytes());
            digest.update(packageName.getBytes());

            int flags = Base64.NO_WRAP; // avoid newlines insertion
            flags |= Base64.URL_SAFE; // '-' instead of '+' & '_' instead of '/'
            // Only the first 9 of the 20 digest bytes are encoded, and 9 bytes give exactly 12
            // Base64 characters, so a successful result is 12 characters long.
            encodedId =
                    Base64.encodeToString(digest.digest(), 0, 9, flags).replaceAll("=", "-");
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable the failure is logged and null is returned.
            GallevoLogger.log(
                    "PublicAPIUtility",
                    "computeDriverId",
                    Gallevo.class.getName() + ":Invalid algorithm for computing digest", e);
        }

        return encodedId;
    }

    public static void logOperationFailure(GallevoOperationResult result) {
        // Successful results log nothing.
        if (!result.isSuccess()) {
            GallevoLogger.error(
                    "PublicAPIUtility", "maybeLogResultForUser", result.getErrorMessage());
        }
    }

    @Nullable
    static GallevoEvent toGallevoEvent(com.gallevo.sdk.data.Event event) {
        GallevoEventType type = DataTypeRegistry.toPublicEventType(event.eventType);
        // Internal event types without a public counterpart are dropped by returning null.
        if (type == null) {
            return null;
        }

        GallevoEvent gallevoEvent = new GallevoEvent();
        gallevoEvent.eventType = type;
        gallevoEvent.startTimestampMillis = event.timestamp;
        gallevoEvent.endTimestampMillis = event.timestampEnd;
        gallevoEvent.startLocation =
                new LocationPoint(event.latitudeStart, event.longitudeStart);
        gallevoEvent.endLocation = new LocationPoint(event.latitudeEnd, event.longitudeEnd);
        gallevoEvent.severity = computeSeverity(event);

        if (type == GallevoEventType.SPEEDING) {
            try {
                // If event.data is not valid JSON, this constructor throws before speedingInfo is
                // created, so speedingInfo stays unset.
                JSONObject speedingData = new JSONObject(event.data);
                gallevoEvent.speedingInfo = gallevoEvent.new SpeedingInfo();

                // Each mph value that is present is multiplied by this factor, so 60 mph gives
                // about 26.82; a missing key becomes -1.
                double conversionToMeters = 0.4469444444444444; // from mph to meterspersecond
                gallevoEvent.speedingInfo.speedLimit =
                        speedingData.has("speed_limit_mph")
                                ? speedingData.getDouble("speed_limit_mph")
                                        * conversionToMeters
                                : -1;
                gallevoEvent.speedingInfo.maxSpeed =
                        speedingData.has("max_user_speed_mph")
                                ? speedingData.getDouble("max_user_speed_mph")
                                        * conversionToMeters
                                : -1;
                gallevoEvent.speedingInfo.avgSpeed =
                        speedingData.has("user_speed_mph")
                                ? speedingData.getDouble("user_speed_mph")
                                        * conversionToMeters
                                : -1;
            } catch (JSONException e) {
                GallevoLogger.log(
                        "PublicAPIUtility",
                        "getGallevoEvent",
                        "Error parsing speeding event.data %s",
                        e.toString());
                ErrorReporter.noOp();
            }
        } else if (type == GallevoEventType.HARD_TURN) {
            // parse direction from turn event
            try {
                JSONObject hardTurnData = new JSONObject(event.data);
                // get throws JSONException when the turn-type key is absent, which lands in the
                // catch below.
                String turnType = hardTurnData.get(CHardTurnEvent.turnTypeKey()).toString();

                switch (CHardTurnEvent.turnTypeFromString(turnType)) {
                    case HARD_LEFT:
                        gallevoEvent.turnDirection = GallevoTurnDirection.LEFT;
                        break;
                    case HARD_RIGHT:
                        gallevoEvent.turnDirection = GallevoTurnDirection.RIGHT;
                        break;
                    // Turn types other than hard left or hard right leave turnDirection unset.
                    default:
                        break;
                }
            } catch (JSONException e) {
                GallevoLogger.log(
                        "PublicAPIUtility",
                        "getGallevoEvent",
                        "Error parsing hard turn event.data %s",
                        e.toString());
                ErrorReporter.noOp();
            }
        }
        return gallevoEvent;
    }

    private static GallevoEventSeverity computeSeverity(com.gallevo.sdk.data.Event event) {
        // Hard brakes are graded from the JSON magnitude, aggressive accelerations from the stored
        // native severity code, and every other type is NOT_AVAILABLE.
        switch (event.eventType) {
            case HardBrake:
                {
                    try {
                        JSONObject hardBrakeData = new JSONObject(event.data);
                        if (hardBrakeData.has("magnitude_mps2")) {
                            double magnitude =
                                    hardBrakeData.getDouble("magnitude_mps2");
                            // The absolute value makes the sign irrelevant: -5.0 is HIGH, while
                            // -3.0 or exactly 4.4 is LOW.
                            if (Math.abs(magnitude) > 4.4) {
                                return GallevoEventSeverity.HIGH;
                            } else {
                                return GallevoEventSeverity.LOW;
                            }
                        } else {
                            return GallevoEventSeverity.NOT_AVAILABLE;
                        }
                    } catch (JSONException e) {
                        GallevoLogger.log(
                                "PublicAPIUtility",
                                "getSeverity",
                                "Error parsing event.data %s",
                                e.toString());
                        ErrorReporter.noOp();
                        return GallevoEventSeverity.NOT_AVAILABLE;
                    }
                }
            case AggressiveAcceleration:
                {
                    // Converts the stored integer severity to the native enum, then maps it name
                    // for name.
                    CEventSeverity severity = CEventSeverity.swigToEnum(event.severity);
                    switch (severity) {
                        case NOT_AVAILABLE:
                            return GallevoEventSeverity.NOT_AVAILABLE;
                        case LOW:
                            return GallevoEventSeverity.LOW;
                        case HIGH:
                            return GallevoEventSeverity.HIGH;
                        default:
                            {
                                new IllegalStateException("Unknown severity: " + severity.name());
                                ErrorReporter.noOp();
                                return GallevoEventSeverity.NOT_AVAILABLE;
                            }
                    }
                }
            default:
                {
                    return GallevoEventSeverity.NOT_AVAILABLE;
                }
        }
    }

    /**
     * Pattern for detecting invalid strings in GallevoConfig.
     * Prohibited symbols: ("?", "\\", "&", "/", ";", "#", " ")
     */
    private static final String pattern = ".*[? \\\\&/;#]+.*";

    /**
     * Checks whether the input parameter is valid: - non-empty string(not null or of zero length) -
     * query param characters should be avoided
     */
    public static boolean isValidInputParameter(String inputParameter) {
        // Null and empty strings are rejected first, so matches is never called on null.
        if ((inputParameter == null) || "".equals(inputParameter)) {
            return false;
        }
        // The pattern matches any string containing at least one of ? space \ & / ; #, so "driver
        // 42" and "a/b" are rejected while "driver_42" is accepted.
        return !inputParameter.matches(pattern);
    }

    /**
     * Creates a handler on the current thread's looper, or on the main looper if the current
     * thread has none.
     *
     * @return Handler bound to the chosen looper.
     */
    public static Handler createMainHandler() {
        // Prefers the calling thread's looper, so the handler posts back to that same thread when
        // it has one.
        Looper looper =
                (null == Looper.myLooper()) ? Looper.getMainLooper() : Looper.myLooper();
        return new Handler(looper);
    }

    public static boolean isSameConfiguration(
            @NonNull GallevoConfiguration configOne, @NonNull GallevoConfiguration configTwo) {
        // Two configurations count as the same when SDK key, driver ID and service level all
        // match; other settings are not compared.
        return configOne.getSdkKey().equals(configTwo.getSdkKey())
                && configOne.getDriverId().equals(configTwo.getDriverId())
                && configTwo.getDriverAttributes()
                        .getServiceLevel()
                        .equals(configOne.getDriverAttributes().getServiceLevel());
    }

    public static boolean deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable directory, which ends the
        // recursion there.
        File[] files = file.listFiles();
        if (null != files) {
            for (File innerFile : files) {
                // Children are deleted first because a directory can be deleted only once empty;
                // their results are ignored, so only the top-level delete decides the return
                // value.
                deleteRecursively(innerFile);
            }
        }
        return file.delete();
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Reads the device's ANDROID_ID secure setting.
        return Settings.Secure.getString(
                context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
