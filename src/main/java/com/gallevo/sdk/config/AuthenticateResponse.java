/*
 * Holds an authentication result as raw body bytes plus an HTTP status, and decides where that
 * result comes from. fetchAuthResponse calls the network only when isReauthenticationRequired
 * finds one of three conditions: the stored settings are unusable, the configuration has changed,
 * or no successful authentication was recorded. Otherwise it rebuilds a response from the stored
 * binary settings with status 200. The fromNetwork flag records which of the two paths produced
 * the object.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;

import java.net.HttpURLConnection;
import java.util.Arrays;

public final class AuthenticateResponse {
    /**
     * The constructor leaves this false; fetchAuthResponse sets it after building the response.
     */
    public boolean fromNetwork = false;

    public byte[] body;
    public int statusCode;

    public AuthenticateResponse(byte[] body, int statusCode) {
        this.body = body;
        this.statusCode = statusCode;
    }

    public static AuthenticateResponse fetchAuthResponse(
            Context context,
            GallevoSharedPreferences preferences,
            GallevoConfiguration configuration,
            String overriddenDriverId) {
        // Stays null when no reauthentication is needed and no settings are stored, so callers
        // must handle a null result.
        AuthenticateResponse response = null;
        if (isReauthenticationRequired(preferences, configuration)) {
            response = PublicApiUtils.authenticateSdk(
                    context,
                    configuration,
                    overriddenDriverId);
            response.fromNetwork = true;
        } else if (preferences.getSdkConfig() != null) {
            // Cached settings are served as if the server had answered 200 OK.
            response = new AuthenticateResponse(
                    preferences.getBinarySdkConfig(),
                    HttpURLConnection.HTTP_OK);
            response.fromNetwork = false;
        }
        return response;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof AuthenticateResponse) {
            AuthenticateResponse o = (AuthenticateResponse) other;
            // Equality compares the status and the body contents element by element; fromNetwork
            // plays no part.
            return o.statusCode == this.statusCode && Arrays.equals(o.body, this.body);
        }
        return false;
    }

    private static boolean isReauthenticationRequired(
            GallevoSharedPreferences preferences,
            GallevoConfiguration configuration) {
        // Without stored settings of schema version 2 or later, every call reauthenticates.
        if (!SdkConfigSerializer.hasSupportedSchemaVersion(preferences)) {
            return true;
        }
        // Reached only when the stored settings have a supported schema; a configuration that
        // differs from the stored one forces a fresh call.
        if (!PublicApiUtils.isSameConfiguration(configuration,
                preferences.getConfiguration())) {
            // If gallevo configuration has changed
            return true;
        }
        if (preferences.getLastAuthenticationSuccessTimestamp() == null) {
            // user never authenticated with the server
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "GallevoAuthenticateResponse{" +
                "statusCode=" + statusCode +
                ", sdkConfig=" + SdkConfigSerializer.fromBinary(body) +
                ", isNetworkResponse=" + fromNetwork +
                '}';
    }
}
