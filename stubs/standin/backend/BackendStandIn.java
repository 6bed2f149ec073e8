package standin.backend;

import com.gallevo.sdk.config.SdkConfig;
import com.gallevo.sdk.config.SdkConfigSerializer;
import com.gallevo.sdk.config.SdkKey;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the SDK's backend, which is not reachable here: one HTTPS server on port 443 of the
 * loopback address its hosts file gives the backend's names (127.0.0.1), answering every endpoint
 * the SDK calls, for tests and the example host app.
 * <ul>
 * <li>Sign-in (a plain stand-in; the sign-in services are not rebuilt): {@code
 * /sdk/v6/key_management/public_key} gives the public half of an RSA key pair made at start;
 * {@code /sdk/v6/authenticate_sdk} answers a non-empty apikey with the SDK settings of
 * {@code sdk-settings.json} beside this file, as Thrift binary, encrypted with JNCryptor under
 * the token the SDK sent RSA-encrypted (without a token, as a direct call, unencrypted). That
 * file holds the SdkKey ({@code sdk_key}) and the SdkConfig without its key ({@code sdk_config}),
 * both in Thrift's JSON protocol; the key goes into the config Base64-encoded. A test may have
 * it serve another trip start detection mode ({@link #serveTripStartDetectionMode}).</li>
 * <li>Uploads keep what they receive under {@link #RECEIVED}: SQS SendMessage to the queue of the
 * settings' SdkKey, signed with its access key ({@code sqs/<n>.bin}, the Base64-decoded message:
 * a Thrift-binary DataRecord), {@code /v1/debug_data} ({@code debug_data/<n>.json}, unzipped),
 * {@code /v1/upload_file/<driver>/<file>} ({@code upload_file/<driver>/<file>}) and {@code
 * /v2/posted_speed_limit} ({@code posted_speed_limit/<n>.json}; no speed limits are known here:
 * 204). {@code /sdk/v4/transit_detection} knows no railways: {@code {}}. Other paths: 404.</li>
 * </ul>
 * The SDK's fixed host names reach it through {@code -Djdk.net.hosts.file=stubs/standin/backend/hosts},
 * and its certificate is the one of {@code javax.net.ssl.keyStore}, which the build makes with
 * keytool and puts in the trust store {@code javax.net.ssl.trustStore} (pom.xml). Paths are taken
 * from the working directory, the project's root under Maven.
 */
public final class BackendStandIn {
    /** Where the upload endpoints keep what they receive, one folder per endpoint. */
    public static final File RECEIVED = new File("target/backend-received");
    private static final File SETTINGS = new File("stubs/standin/backend/sdk-settings.json");
    /** The SQS host in the code, and the one the AWS client turns it into. */
    private static final String[] SQS_HOSTS = {"us-west-2.queue.amazonaws.com", "sqs.us-west-2.amazonaws.com"};

    private static HttpsServer server;
    private static ExecutorService executor;
    private static KeyPair signInKeys;
    private static byte[] settings;
    private static String awsAccessKey;
    private static String queueName;
    private static volatile boolean signInRejected;
    /** The trip start detection mode sign-in serves instead of the settings file's, or null. */
    private static Integer tripStartDetectionMode;
    private static final Map<String, Integer> received = new HashMap<>();

    private BackendStandIn() {}

    /**
     * Reads the settings, makes the sign-in key pair, empties {@link #RECEIVED}, and serves on
     * port 443 of the address the hosts file gives localhost until {@link #stop}. Sign-in is
     * accepted.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        tripStartDetectionMode = null;
        readSettings();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signInKeys = generator.generateKeyPair();
        signInRejected = false;
        deleteRecursively(RECEIVED);
        received.clear();
        HttpsServer s = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("localhost"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        s.createContext("/", BackendStandIn::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "BackendStandIn");
            thread.setDaemon(true);
            return thread;
        });
        s.setExecutor(executor);
        s.start();
        server = s;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** From now on authenticate_sdk answers 401 (an invalid SDK key), until {@link #acceptSignIn}. */
    public static void rejectSignIn() {
        signInRejected = true;
    }

    public static void acceptSignIn() {
        signInRejected = false;
    }

    /**
     * From now on, until the next {@link #start}, sign-in serves the settings file's settings with
     * the given trip start detection mode (trip_detection field 4: 1 Default, 2 no activity
     * recognition, 3 fallback on passive fixes).
     */
    public static synchronized void serveTripStartDetectionMode(int mode) throws Exception {
        tripStartDetectionMode = mode;
        readSettings();
    }

    private static void readSettings() throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(SETTINGS.toPath()), StandardCharsets.UTF_8));
        SdkKey key = SdkKey.ADAPTER.read(new JsonProtocol(transport(file.getJSONObject("sdk_key").toString())));
        BufferTransport keyBytes = new BufferTransport();
        key.write(new BinaryProtocol(keyBytes));
        JSONObject json = file.getJSONObject("sdk_config");
        if (tripStartDetectionMode != null) {
            json.getJSONObject("2").getJSONObject("rec").put("4",
                    new JSONObject().put("i32", tripStartDetectionMode));
        }
        json.put("1", new JSONObject().put("str", Base64.getEncoder().encodeToString(keyBytes.b.readByteArray())));
        SdkConfig config = SdkConfigSerializer.fromJson(json.toString());
        if (config == null || config.tripDetection == null || config.eventDetection == null
                || config.upload == null || config.misc == null
                || config.schemaVersion == null || config.schemaVersion < 2
                || key.awsAccessKey == null || key.awsSecretKey == null || key.awsHandle == null) {
            throw new IllegalStateException(SETTINGS + " lacks a part sign-in needs: " + config);
        }
        settings = SdkConfigSerializer.toBinary(config);
        awsAccessKey = key.awsAccessKey;
        queueName = key.awsHandle;
    }

    private static BufferTransport transport(String text) throws IOException {
        BufferTransport transport = new BufferTransport();
        transport.write(text.getBytes(StandardCharsets.UTF_8));
        return transport;
    }

    private static SSLContext serverContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.keyStore");
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.keyStore is not set (see pom.xml, surefire argLine)");
        }
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers at each test's start, and the JDK's
        // own TLS classes can no longer load after that (Conscrypt's EC parameters refuse some of
        // their curves): one engine made now loads them while they still can.
        context.createSSLEngine();
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        try {
            if (host.equals(SQS_HOSTS[0]) || host.equals(SQS_HOSTS[1])) {
                sendMessage(exchange, path);
            } else if (path.equals("/sdk/v6/key_management/public_key")) {
                String key = Base64.getEncoder().encodeToString(signInKeys.getPublic().getEncoded());
                send(exchange, 200, new JSONObject().put("public_key", key).toString(), "application/json");
            } else if (path.equals("/sdk/v6/authenticate_sdk")) {
                authenticate(exchange);
            } else if (path.equals("/v1/debug_data")) {
                byte[] body = body(exchange);
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                keepJson(exchange, "debug_data", body, 200);
            } else if (path.startsWith("/v1/upload_file/")) {
                String[] parts = path.substring("/v1/upload_file/".length()).split("/");
                String driver = parts.length == 2 ? URLDecoder.decode(parts[0], "UTF-8") : "";
                String name = parts.length == 2 ? URLDecoder.decode(parts[1], "UTF-8") : "";
                // Each part names one file or folder below RECEIVED: no separator, not only dots.
                String onePart = "[^/\\\\]*[^./\\\\][^/\\\\]*";
                if (!driver.matches(onePart) || !name.matches(onePart)) {
                    send(exchange, 400, null, null);
                    return;
                }
                write(new File(new File(RECEIVED, "upload_file"), driver), name, body(exchange));
                send(exchange, 200, null, null);
            } else if (path.equals("/v2/posted_speed_limit")) {
                keepJson(exchange, "posted_speed_limit", body(exchange), 204);
            } else if (path.equals("/sdk/v4/transit_detection")) {
                send(exchange, 200, "{}", "application/json");
            } else {
                send(exchange, 404, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, null, null);
        }
    }

    private static void authenticate(HttpExchange exchange) throws Exception {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String apiKey = query.get("apikey");
        if (signInRejected || apiKey == null || apiKey.isEmpty()) {
            send(exchange, 401, null, null);
            return;
        }
        String token = query.get("token");
        if (token == null) {
            send(exchange, 200, settings, "application/octet-stream");
            return;
        }
        String password = decryptToken(token);
        if (password == null) {
            // The SDK then drops its cached public key and tries once more with a fresh one.
            send(exchange, 401, null, null);
            return;
        }
        send(exchange, 200, new AES256JNCryptor(1000).encryptData(settings, password.toCharArray()),
                "application/octet-stream");
    }

    /**
     * The SDK encrypts its token with Cipher "RSA", which is PKCS#1 padding on a desktop JVM and no
     * padding on Android (the token then stands after leading zero bytes). Both are tried; the
     * token is 12 letters or digits and a time in milliseconds.
     */
    private static String decryptToken(String token) {
        byte[] encrypted;
        try {
            encrypted = Base64.getUrlDecoder().decode(token);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (String transformation : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/NoPadding"}) {
            try {
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.DECRYPT_MODE, signInKeys.getPrivate());
                String text = new String(cipher.doFinal(encrypted), StandardCharsets.ISO_8859_1).replaceFirst("^\u0000+", "");
                if (text.matches("[A-Za-z0-9]{12}[0-9]+")) {
                    return text;
                }
            } catch (Exception e) {
                // Not this padding.
            }
        }
        return null;
    }

    /** SQS SendMessage, answered as SQS does; the AWS client checks the MD5 of the body. */
    private static void sendMessage(HttpExchange exchange, String path) throws Exception {
        Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String message = form.get("MessageBody");
        if (authorization == null || !authorization.contains("Credential=" + awsAccessKey + "/")) {
            sqsError(exchange, 403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        } else if (!path.equals("/" + queueName)) {
            sqsError(exchange, 400, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
        } else if (!"SendMessage".equals(form.get("Action")) || message == null) {
            sqsError(exchange, 400, "InvalidAction", "Only SendMessage with a MessageBody is served here.");
        } else {
            byte[] record;
            try {
                record = Base64.getDecoder().decode(message);
            } catch (IllegalArgumentException e) {
                sqsError(exchange, 400, "InvalidMessageContents", "The SDK's messages are Base64.");
                return;
            }
            keep("sqs", "bin", record);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(message.getBytes(StandardCharsets.UTF_8))) {
                md5.append(String.format("%02x", b));
            }
            send(exchange, 200, "<SendMessageResponse xmlns=\"http://queue.amazonaws.com/doc/2012-11-05/\">"
                    + "<SendMessageResult><MD5OfMessageBody>" + md5 + "</MD5OfMessageBody>"
                    + "<MessageId>" + UUID.randomUUID() + "</MessageId></SendMessageResult>"
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                    + "</SendMessageResponse>", "text/xml");
        }
    }

    private static void sqsError(HttpExchange exchange, int status, String code, String text) throws IOException {
        send(exchange, status, "<ErrorResponse xmlns=\"http://queue.amazonaws.com/doc/2012-11-05/\"><Error>"
                + "<Type>Sender</Type><Code>" + code + "</Code><Message>" + text + "</Message><Detail/></Error>"
                + "<RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>", "text/xml");
    }

    /** Keeps a JSON body and answers {@code status}, or 400 if it is not JSON. */
    private static void keepJson(HttpExchange exchange, String endpoint, byte[] body, int status) throws IOException {
        try {
            new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
        } catch (Exception e) {
            send(exchange, 400, null, null);
            return;
        }
        keep(endpoint, "json", body);
        send(exchange, status, null, null);
    }

    /** Keeps {@code bytes} as the next {@code RECEIVED/<endpoint>/<n>.<extension>}, n from 1. */
    private static synchronized void keep(String endpoint, String extension, byte[] bytes) throws IOException {
        write(new File(RECEIVED, endpoint), received.merge(endpoint, 1, Integer::sum) + "." + extension, bytes);
    }

    private static void write(File folder, String name, byte[] bytes) throws IOException {
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), bytes);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, Object body, String type) throws IOException {
        byte[] bytes = body instanceof String ? ((String) body).getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
