/*
 * Performs SDK authentication over HTTP. Without a proxy URL in the manifest it calls the
 * authentication endpoint directly. With one, it builds a one-time token and encrypts it with an
 * RSA public key that is fetched from the proxy and cached in shared preferences. It then sends
 * the token and decrypts the reply using that token as the password. authenticate runs this once
 * with retry allowed and keeps the body only for status 200.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.gallevo.sdk.GallevoDriverAttributes;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdkAuthClient {

    /**
     * Every branch ends the loop except the two retry branches, which clear the cached key and set
     * retry to false, so the proxy path makes at most two attempts.
     */
    private static HttpResponse authenticateWithRetry(
            Context context,
            String sdkKey,
            String driverId,
            String installationId,
            GallevoDriverAttributes.ServiceLevel serviceLevel,
            boolean retry) {

        HttpResponse statusPayload = null;

        while (true) {

            // Read on each pass, so the proxy setting is checked again on a retry.
            final String sdkAuthUrlProxy = ManifestFlags.getProxyUrl(context);
            // A null proxy means calling the direct endpoint, while an empty one is answered with
            // 404 without a network call.
            if (null == sdkAuthUrlProxy) {
                // Do not use proxy
                String requestUrl =
                        String.format(
                                "https://api.acme.example/sdk/%s/authenticate_sdk?apikey=%s&user_id=%s&installation_id=%s&service_level=%s",
                                "v6",
                                sdkKey,
                                driverId,
                                installationId,
                                serviceLevel.toString());
                GallevoLogger.log(
                        "SDKApiClient", "getHttpResponse", "Network call to url %s", requestUrl);
                // The direct path never retries; its response is returned as it is.
                statusPayload = HttpClient.httpGet("auth", context, requestUrl);
                break;
            }

            if (sdkAuthUrlProxy.isEmpty()) {
                // Empty proxy url: answer HTTP_NOT_FOUND without a network call
                GallevoLogger.log(
                        "SDKApiClient",
                        "getHttpResponse",
                        "SdkAuth proxy url is empty in AndroidManifest - HTTP_NOT_FOUND");
                statusPayload = new HttpResponse(404, null);
                break;
            } else {
                // Use proxy url
                StringBuilder token = new StringBuilder();
                // The token is 12 random characters from the 62-character alphabet followed by
                // String.valueOf of Clock.getTimestamp(); the same string is later the decryption
                // password.
                SecureRandom random = new SecureRandom();
                int tl = 12;
                while (tl != 0) {
                    tl--;
                    String alphabet =
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
                    token.append(alphabet.charAt(random.nextInt(alphabet.length())));
                }

                token.append(String.valueOf(Clock.getTimestamp()));
                // A cached key is reused; otherwise one is fetched and cached. A failed fetch
                // yields null, which makes generateSdkToken return null and this method answer
                // 404.
                String key = fetchPublicKey(context, sdkAuthUrlProxy, sdkKey);
                String sdkAuthToken = generateSdkToken(token.toString(), key);
                if (sdkAuthToken != null) {

                    String requestUrl =
                            String.format(
                                    "%s/sdk/%s/authenticate_sdk?apikey=%s&token=%s",
                                    sdkAuthUrlProxy,
                                    "v6",
                                    sdkKey,
                                    sdkAuthToken);
                    GallevoLogger.log(
                            "SDKApiClient",
                            "getHttpResponse",
                            "Network call to url %s",
                            requestUrl);

                    HttpResponse responseFromClient =
                            HttpClient.httpGet("auth", context, requestUrl);

                    // check for Unauthorized and Decryption failure
                    if ((responseFromClient.statusCode == 200)
                            && (responseFromClient.body != null)) {
                        // Only a 200 with a body is decrypted, using the same token string that
                        // was encrypted into the request.
                        JNCryptor cryptor = new AES256JNCryptor(1000);
                        try {
                            responseFromClient.body =
                                    cryptor.decryptData(responseFromClient.body, token.toString().toCharArray());
                            statusPayload = responseFromClient;
                            break;
                        } catch (CryptorException e) {
                            GallevoLogger.log(
                                    "SDKApiClient",
                                    "getHttpResponse",
                                    "Exception decrypting sdk auth response: " + e.getMessage());
                            if (!retry) {
                                GallevoLogger.log(
                                        "SDKApiClient",
                                        "getHttpResponse",
                                        "Decryption failed - HTTP_NOT_FOUND");
                                statusPayload = new HttpResponse(404, null);
                                break;
                            } else {
                                GallevoLogger.log(
                                        "SDKApiClient",
                                        "getHttpResponse",
                                        "Retrying sdk authentication");
                                GallevoSharedPreferences preferences =
                                        GallevoSharedPreferences.getInstance(context);
                                // Clearing the cached key makes fetchPublicKey download a fresh
                                // key on the next pass.
                                preferences.setPublicKeyForEncryption(null);
                                // With retry now false, a second decryption failure ends in 404.
                                retry = false;
                            }
                        }
                    } else if ((responseFromClient.statusCode == 401) && retry) {
                        GallevoLogger.log(
                                "SDKApiClient",
                                "getHttpResponse",
                                "SdkConfig auth unauthorized. Retrying");
                        GallevoSharedPreferences preferences =
                                GallevoSharedPreferences.getInstance(context);
                        preferences.setPublicKeyForEncryption(null);
                        retry = false;
                    } else {
                        // Any other status, or a 200 with no body, is returned unchanged.
                        statusPayload = responseFromClient;
                        break;
                    }
                } else {
                    GallevoLogger.log(
                            "SDKApiClient",
                            "getHttpResponse",
                            "Token for SdkAuth is null - HTTP_NOT_FOUND");
                    statusPayload = new HttpResponse(404, null);
                    break;
                }
            }
        }
        return statusPayload;
    }

    private static String fetchPublicKey(Context context, String proxy, String sdkKey) {
        GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
        String publicKey = preferences.getPublicKeyForEncryption();
        if (null == publicKey) {
            String requestUrl =
                    String.format(
                            "%s/sdk/%s/key_management/public_key?apikey=%s",
                            proxy, "v6", sdkKey);
            HttpResponse keyPayload = HttpClient.httpGet("auth", context, requestUrl);
            // Anything other than a 200 with a body leaves publicKey null, and nothing is cached.
            if (keyPayload.statusCode == 200 && null != keyPayload.body) {
                try {
                    JSONObject resObj = new JSONObject(new String(keyPayload.body));
                    publicKey = resObj.getString("public_key");
                    // The key is stored only after the JSON parsed and contained public_key, so a
                    // malformed answer is never cached.
                    preferences.setPublicKeyForEncryption(publicKey);
                } catch (JSONException e) {
                    GallevoLogger.log(
                            "SDKApiClient", "getPublicKey", "Error parsing publicKey response");
                }
            }
        }
        return publicKey;
    }

    @SuppressLint("TrulyRandom")
    @Nullable
    private static String generateSdkToken(String token, String publicString) {
        String sdkAuthToken = null;
        byte[] data;
        // A null token or null key gives null without trying to encrypt.
        if ((token != null) && (publicString != null)) {
            try {
                data = token.getBytes();

                // The key string is Base64-decoded into an X.509 public key spec, which is then
                // used to RSA-encrypt the token bytes.
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicString, 0));
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKey = keyFactory.generatePublic(keySpec);

                Cipher cipher = Cipher.getInstance("RSA");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                sdkAuthToken = Base64.encodeToString(cipher.doFinal(data), 10);
            } catch (Exception e) {
                GallevoLogger.log(
                        "SDKApiClient",
                        "getToken",
                        "Exception in generation sdk_auth token: " + e.getMessage());
            }
        }
        return sdkAuthToken;
    }

    public static AuthResponse authenticate(
            Context context,
            String sdkKey,
            String driverId,
            String installationId,
            GallevoDriverAttributes.ServiceLevel level) {
        // retry starts as true, which allows the single key refresh inside authenticateWithRetry.
        HttpResponse payload =
                authenticateWithRetry(context, sdkKey, driverId, installationId, level, true);

        AuthResponse respStatus = new AuthResponse();
        respStatus.statusCode = payload.statusCode;
        // The body is copied only for 200, so every other status reaches the caller with a null
        // body.
        if (respStatus.statusCode == 200) {
            respStatus.body = payload.body;
        }
        return respStatus;
    }

    /**
     * Plain result holder with a status code and, for status 200, the response body.
     */
    public static final class AuthResponse {
        /** HTTP Response code (if it exists). 200 is success. */
        public int statusCode;
        /** byte array contains result of API call. */
        public byte[] body;
    }
}
