/*
 * Performs the SDK's HTTP calls and reports most of them as network_event broadcasts. httpPost and
 * httpGet use HttpsURLConnection, while postLog sends a gzipped body and uploadFile a file, both
 * through OkHttp. The first three pass through getResponse, which reads the body only for status
 * 200 and broadcasts a NetworkEvent with success, latency, byte count and whether the network is
 * unmetered. Caught I/O failures return HttpResponse(404, null) without a broadcast, so callers
 * see them the same way as a real 404.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class HttpClient {
    /**
     * POSTs payload.toString() as UTF-8 JSON. Latency runs from before the connection opens to
     * just before the body is read, and the byte count starts from the request body size.
     */
    public static HttpResponse httpPost(String dataType, Context context, String url, Object payload) {
        long responseTimeStamp = Clock.getTimestamp();
        HttpsURLConnection httpsURLConnection = null;
        try {
            httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
            httpsURLConnection.setConnectTimeout(con_time_out);
            httpsURLConnection.setReadTimeout(read_time_out);
            httpsURLConnection.setRequestMethod("POST");
            httpsURLConnection.setDoInput(true);
            httpsURLConnection.setDoOutput(true);
            httpsURLConnection.setUseCaches(false);
            httpsURLConnection.setRequestProperty("Content-Type", "application/json");
            DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
            String value = payload.toString();
            GallevoLogger.verbose("HTTPHelperFunctions", "doPost", "Payload = %s", value);
            dataOutputStream.write(value.getBytes("UTF-8"));
            // size() counts the bytes written, for example 2 for the payload "{}".
            int size = dataOutputStream.size();
            dataOutputStream.flush();
            dataOutputStream.close();
            // Checked after sending and before waiting on the reply, so a cancelled thread does
            // not block on the server.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancelledException();
            }
            int responseCode = httpsURLConnection.getResponseCode();
            return getResponse(context, getResponseStream(httpsURLConnection),
                    responseCode, Clock.getTimestamp() - responseTimeStamp, size, dataType, "POST");
        } catch (SocketTimeoutException socketTimeoutException) {
            GallevoLogger.debug("HTTPHelperFunctions", "doPost", "HTTP POST Error=" + socketTimeoutException.toString() + " dataType= " + dataType);
            return new HttpResponse(404, null);
        } catch (InterruptedIOException e) {
            throw new CancelledException();
        } catch (IOException iOException) {
            GallevoLogger.debug("HTTPHelperFunctions", "doPost", "HTTP POST Error=" + iOException.toString() + " dataType= " + dataType);
            return new HttpResponse(404, null);
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * Sends a GET with a build-number header. Unlike httpPost it has no cancellation path:
     * interrupted I/O is an IOException here and yields 404. The byte count covers only the
     * response body.
     */
    public static HttpResponse httpGet(String dataType, Context context, String url) {
        HttpsURLConnection httpsURLConnection = null;
        try {
            long responseTimeStamp = Clock.getTimestamp();
            httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
            httpsURLConnection.setRequestProperty("X-Build-Number", "android-5.8.0");
            httpsURLConnection.setConnectTimeout(con_time_out);
            httpsURLConnection.setReadTimeout(read_time_out);
            int responseCode = httpsURLConnection.getResponseCode();
            return getResponse(context, getResponseStream(httpsURLConnection),
                    responseCode, Clock.getTimestamp() - responseTimeStamp, 0, dataType, "GET");
        } catch (IOException iOException) {
            GallevoLogger.debug("HTTPHelperFunctions", "get", "HTTP GET Error=" + iOException.toString());
            return new HttpResponse(404, null);
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    /**
     * POSTs data gzipped with Content-Encoding: gzip, through a new OkHttp client with the same
     * 20-second timeouts. The byte count reported is the uncompressed length of data, not the
     * bytes sent.
     */
    public static HttpResponse postLog(String dataType, Context context, String url, String data) {
        OkHttpClient client;
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        client = new OkHttpClient.Builder().connectTimeout(con_time_out, TimeUnit.MILLISECONDS)
                .readTimeout(read_time_out, TimeUnit.MILLISECONDS).build();
        long responseTimeStamp = Clock.getTimestamp();
        Response response = null;
        try {
            RequestBody rb = RequestBody.create(mediaType, GzipCompressor.gzip(data.getBytes()));
            Request request = new Request.Builder().url(url).addHeader("Content-Encoding", "gzip")
                    .post(rb).build();
            response = client.newCall(request).execute();
            long responseTimeDiff = Clock.getTimestamp() - responseTimeStamp;
            GallevoLogger.verbose("HTTPHelperFunctions", "postLog", "Payload = %s", data);
            int len = data.getBytes().length;
            int statusCode = response.code();
            HttpResponse ret = null;
            // On the else path the status is returned with no body and no network event.
            if (response.body() != null) {
                ret = getResponse(context, response.body().byteStream(),
                        statusCode, responseTimeDiff, len, dataType, "POST");
            } else {
                GallevoLogger.debug("HTTPHelperFunctions", "postLog", "HTTP POST Error= " + " response body is null " + " dataType= " + dataType);
                ret = new HttpResponse(statusCode, null);
            }
            return ret;
        } catch (IOException e) {
            GallevoLogger.debug("HTTPHelperFunctions", "postLog", "HTTP POST Error=" + e.toString() + " dataType= " + dataType);
            return new HttpResponse(404, null);
        } finally {
            // Closing releases the response's connection; response is null only if execute threw.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends the event through BroadcastHelper in an intent whose action and extra key are both
     * "network_event".
     */
    private static void broadcastNetworkEvent(Context context, String dataType, boolean success,
                                              long latency, long byteCount) {
        NetworkEvent networkEvent;
        Intent intent;
        boolean onWifi;
        onWifi = NetworkUtils.isUnmeteredNetwork(context);
        networkEvent = new NetworkEvent(dataType, success, onWifi, byteCount, latency);
        intent = new Intent();
        intent.setAction("network_event");
        intent.putExtra("network_event", networkEvent);
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads the whole body only for code 200 and adds its length to contentLength. For any other
     * code the body, which may be null, is never touched. For example, a 512-byte reply to a
     * 100-byte POST broadcasts success with 612 bytes.
     */
    private static HttpResponse getResponse(Context context, InputStream body, int code, long latency, int contentLength, String dataType, String requestType) throws
            IOException {
        byte response[];
        if (200 == code) {
            response =
                    IoUtils.readBytes(
                            new BufferedInputStream(body));
            GallevoLogger.debug("HTTPHelperFunctions", "getResponse", "From HTTP " + requestType
                    + " connection: code=" + code + " length=" + response.length + " dataType= " +
                    dataType);
            broadcastNetworkEvent(context, dataType, true, latency, contentLength + response.length);
        } else {
            response = null;
            broadcastNetworkEvent(context, dataType, false, latency, contentLength);
            GallevoLogger.debug("HTTPHelperFunctions", "getResponse",
                    "From HTTP " + requestType + " connection: code=" + code + " dataType= "
                            + dataType);
        }
        return new HttpResponse(
                code,
                response);
    }

    /**
     * Returns null for any code other than 200, which getResponse accepts because it reads the
     * stream only on 200. The connection keeps the response code, so asking again sends nothing
     * new.
     */
    @Nullable
    private static InputStream getResponseStream(HttpsURLConnection conn)
            throws IOException {
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        return null;
    }

    /**
     * Connect and read timeouts in milliseconds, used by httpPost, httpGet and postLog, while
     * uploadFile keeps OkHttp's defaults.
     */
    private static final int con_time_out = 20000;
    private static final int read_time_out = 20000;

    /**
     * POSTs the file as application/octet-stream with a new OkHttpClient per call. Returns true
     * only for a 2xx response; any exception, including an unknown host, is logged and gives
     * false.
     */
    public static boolean uploadFile(File file, String url) {
        boolean result = true;
        try {
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/octet-stream");
            RequestBody rb = RequestBody.create(mediaType, file);
            Request request = new Request.Builder().url(url).post(rb).build();
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                GallevoLogger.debug("HTTPHelperFunctions", "uploadFile", "File uploaded");
            } else {
                GallevoLogger.debug("HTTPHelperFunctions", "uploadFile", "Failed to upload file");
                result = false;
            }
            response.close();
        } catch (UnknownHostException | UnsupportedEncodingException e) {
            GallevoLogger.error("HTTPHelperFunctions", "uploadFile",
                "Error: " + e.getLocalizedMessage());
            result = false;
        } catch (Exception e) {
            GallevoLogger.error("HTTPHelperFunctions", "uploadFile",
                "Other Error: " + e.getLocalizedMessage());
            result = false;
        }
        return result;
    }
}
