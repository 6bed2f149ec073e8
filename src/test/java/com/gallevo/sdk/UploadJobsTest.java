/*
 * Robolectric tests of what the SDK sends off the device: the upload job, the on-request upload of
 * logs and debug data, and the full upload of the SDK's files. Each test sets up a driver and
 * often records a manual drive with SdkTestSupport.drive. It then triggers the upload under test
 * and reads what BackendStandIn received, either through SdkTestSupport.uploaded or from the files
 * under BackendStandIn.RECEIVED. Uploads that finish on the SDK's executor are waited for by
 * idling the loopers until a result shows up or 60 s pass. Helpers turn stored and uploaded GPS
 * fixes into timestamp lists so the two can be compared in order.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.gallevo.sdk.config.DataRecord;
import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.DataType;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.config.IoUtils;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.debug.GallevoDebug;

import org.bson.BsonDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import standin.backend.BackendStandIn;

/**
 * What the SDK sends its backend: the upload job's records through SQS, the logs and debug data
 * it sends on request, and the full dump of its files.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startDevice() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stopDevice() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void theUploadJobSendsTheDriveItsSummaryAndTheAccidentWindowOnce() throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Records driving before and after a mock accident at HIGH confidence. The upload job runs
        // only after the drive is stopped.
        startDrive();
        SdkTestSupport.drive(30, 15f);
        assertTrue(SdkTestSupport.call(cb -> Gallevo.triggerMockAccident(app,
                GallevoAccidentConfidence.HIGH, cb)).isSuccess());
        SdkTestSupport.drive(30, 15f);
        assertTrue(SdkTestSupport.call(cb -> Gallevo.stopManualDrive(app, cb)).isSuccess());
        SdkTestSupport.runJob("gallevo_required_UPLOAD");

        // The callbacks arrive in a fixed order, so their payloads are taken by index: the drive
        // start, the accident and the analyzed drive.
        String driveId = ((DriveStartInfo) SdkTestSupport.callbacks.get(0)[1]).driveId;
        AccidentInfo accident = (AccidentInfo) SdkTestSupport.callbacks.get(1)[1];
        AnalyzedDriveInfo analyzed = (AnalyzedDriveInfo) SdkTestSupport.callbacks.get(3)[1];
        // The drive's fixes, then once more those within 12 s of the accident: its window, as
        // the settings ask for the fixes around mock collisions.
        DataStore store = DataStore.getInstance();
        // The expected upload is every stored fix in order, followed again by those near the
        // accident. For an accident at t = 100000, the fixes from 88000 to 112000 are added a
        // second time.
        List<Long> expected = timestamps(store.query(GPS.class, 0, Long.MAX_VALUE, -1));
        List<Long> window = timestamps(store.query(GPS.class, accident.timestampMillis - 12_000L,
                accident.timestampMillis + 12_000L, -1));
        expected.addAll(window);
        List<Object[]> gps = SdkTestSupport.uploaded(DataType.GPS);
        assertEquals(expected, uploadedTimestamps(gps));
        // Each record carries three ids: the SDK's own driver id, the host's user id and the
        // application id from sign-in.
        DataRecord record = (DataRecord) gps.get(0)[0];
        assertEquals(GallevoSharedPreferences.getInstance(app).getDriverId(), record.driverId);
        assertEquals("driver-1", record.userId);
        assertEquals("standin-application", record.applicationId);

        List<Object[]> summaries = SdkTestSupport.uploaded(DataType.TripSummary);
        assertEquals(1, summaries.size());
        // The trip summary is a BSON document, and its trip timestamp equals the drive id read as
        // a number.
        BsonDocument summary = (BsonDocument) summaries.get(0)[1];
        BsonDocument trip = summary.getDocument("trip");
        assertEquals(Long.parseLong(driveId), trip.getInt64("timestamp").getValue());
        assertEquals("commute-1", trip.getString("trackingId").getValue());
        // The uploaded distance must match the analysis callback to within 1e-6.
        assertEquals(analyzed.distanceMeters, trip.getDouble("distance").getValue(), 1e-6);
        // The mock accident is the first event, with the detector id mock_collision and the
        // accident's own timestamp.
        BsonDocument event = summary.getArray("events").get(0).asDocument();
        assertEquals("mock_collision", event.getString("eventDetectorId").getValue());
        assertEquals(accident.timestampMillis, event.getInt64("timestamp").getValue());

        ClientSnapshot snapshot = store.getClientSnapshot();
        // The regular watermark sits on the last drive fix, at index size − window − 1 of
        // expected; 60 drive fixes plus a 25-fix window gives index 59. The event-data watermark
        // sits on the last window fix.
        assertEquals((long) expected.get(expected.size() - window.size() - 1),
                snapshot.getUploadWatermark(DataType.GPS));
        assertEquals((long) window.get(window.size() - 1),
                snapshot.getEventDataUploadWatermark(DataType.GPS));
        // The next run finds nothing new past the watermarks.
        SdkTestSupport.runJob("gallevo_required_UPLOAD");
        // A second run adds nothing, so both counts stay as they were.
        assertEquals(gps.size(), SdkTestSupport.uploaded(DataType.GPS).size());
        assertEquals(1, SdkTestSupport.uploaded(DataType.TripSummary).size());
    }

    @Test
    public void withUploadsDisabledTheUploadJobAnalyzesTheDriveButSendsNothing() {
        // The flag that turns uploads off goes into the package's application meta-data before
        // setup.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.gallevo.sdk.disable_upload", true);
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        startDrive();
        SdkTestSupport.drive(20, 15f);
        assertTrue(SdkTestSupport.call(cb -> Gallevo.stopManualDrive(app, cb)).isSuccess());

        SdkTestSupport.runJob("gallevo_required_UPLOAD");

        // The drive is still analyzed, as the three callbacks show, yet neither the sqs nor the
        // debug_data folder is created.
        assertEquals("[onDriveStart, onDriveEnd, onDriveAnalyzed]", ManualDriveJobsTest.names());
        assertFalse(new File(BackendStandIn.RECEIVED, "sqs").exists());
        assertFalse(new File(BackendStandIn.RECEIVED, "debug_data").exists());
    }

    @Test
    public void uploadAllDebugDataAndLogsSendsTheLogsAndTheDebugDataAtOnce() throws Exception {
        // A model name with a non-ASCII letter checks that the deviceType key keeps it intact.
        ShadowBuild.setModel("Pixel \u00dc");
        // Before setup the call returns SDK_NOT_SETUP directly, with no callback involved.
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP,
                Gallevo.uploadAllDebugDataAndLogs(app).getErrorCode());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        startDrive();
        SdkTestSupport.drive(20, 15f);
        assertTrue(SdkTestSupport.call(cb -> Gallevo.stopManualDrive(app, cb)).isSuccess());

        assertTrue(Gallevo.uploadAllDebugDataAndLogs(app).isSuccess());

        // The upload runs at once on the SDK's executor: the logs, one request a log file, and
        // the debug data the drive's analysis recorded, in one array.
        JSONArray debugData = null;
        List<JSONObject> logs = new ArrayList<>();
        // Polls the received folder for up to 60 s, rebuilding the log list on each pass so that
        // files read earlier are not counted twice.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (debugData == null && System.currentTimeMillis() < deadline) {
            SdkTestSupport.idle();
            logs.clear();
            File[] files = new File(BackendStandIn.RECEIVED, "debug_data").listFiles();
            // listFiles gives null until the folder exists, which counts as no files yet.
            for (File file : files == null ? new File[0] : files) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // The debug data arrives as one JSON array and each log as a JSON object, so the
                // first character tells them apart.
                if (text.startsWith("[")) {
                    debugData = new JSONArray(text);
                } else {
                    logs.add(new JSONObject(text));
                }
            }
        }
        assertEquals("[onDriveStart, onDriveEnd, onDriveAnalyzed]", ManualDriveJobsTest.names());
        assertFalse(logs.isEmpty());
        for (JSONObject log : logs) {
            assertEquals("SdkLog", log.getString("type"));
            assertEquals("driver-1", log.getJSONObject("key").getString("user_id"));
            // Each log request has the type SdkLog and the host's user id, and its value is a
            // non-empty JSON array stored as a string.
            assertTrue(new JSONArray(log.getString("value")).length() > 0);
        }
        assertEquals("TripInternalData", debugData.getJSONObject(0).getString("type"));
        assertTrue(debugData.getJSONObject(0).getString("value").contains("tripAnalysisLatency"));
        // The device type joins Build.MANUFACTURER and the model with a hyphen.
        assertEquals(Build.MANUFACTURER + "-Pixel \u00dc",
                debugData.getJSONObject(0).getJSONObject("key").getString("deviceType"));
    }

    @Test
    public void uploadAllGallevoDataSendsPrefsLogsAndDatabasesWhileInTheForeground()
            throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        String driverId = GallevoSharedPreferences.getInstance(app).getDriverId();
        String database = DataStore.getDatabaseName(driverId);
        // The preferences, each entry of the SDK's folder zipped, and the driver's database.
        String[] sdkFiles = IoUtils.getSdkDirectory(app).list();
        List<String> expected = new ArrayList<>(Arrays.asList("com.gallevo.sdk._prefs.xml",
                database));
        for (String sdkFile : sdkFiles) {
            expected.add(sdkFile + ".zip");
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(app, "uploads")
                .setContentText("Uploading").build();
        // The one-element array lets the callback record the notification shown at that moment,
        // before the service leaves the foreground.
        Notification[] shown = new Notification[1];

        // The container pairs notification id 7 with the notification the service shows while it
        // uploads.
        GallevoOperationResult result = uploadAllGallevoData(
                new GallevoNotificationContainer(7, notification),
                () -> shown[0] = shadowOf(notifications).getNotification(7));

        assertTrue(result.isSuccess());
        // While it uploaded the service was in the foreground with the container's notification;
        // it stopped afterwards.
        assertEquals("Uploading", shown[0].extras.getString(Notification.EXTRA_TEXT));
        assertTrue((shown[0].flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertNull(shadowOf(notifications).getNotification(7));
        // The files arrive in a folder named after the host's user id.
        File received = new File(BackendStandIn.RECEIVED, "upload_file/driver-1");
        List<String> names = new ArrayList<>(Arrays.asList(received.list()));
        // Both lists are sorted because File.list gives no guaranteed order.
        Collections.sort(expected);
        Collections.sort(names);
        assertEquals(expected, names);
        try (ZipFile zip = new ZipFile(new File(received, sdkFiles[0] + ".zip"))) {
            assertTrue(zip.size() > 0);
        }
        // A SQLite database begins with the 16 bytes "SQLite format 3" and a NUL, so the uploaded
        // copy is a whole database file.
        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(received, database).toPath()), 16);
        assertArrayEquals("SQLite format 3\0".getBytes(StandardCharsets.US_ASCII), header);
        // The uploaded preferences hold the SDK's own driver id.
        assertTrue(new String(Files.readAllBytes(new File(received,
                "com.gallevo.sdk._prefs.xml").toPath()), StandardCharsets.UTF_8).contains(driverId));
        // Zipping left no file of the SDK's folder open.
        String sdkDir = IoUtils.getSdkDirectory(app).getCanonicalPath();
        List<String> open = new ArrayList<>();
        // On Linux, /proc/self/fd lists the process's open descriptors as links. Resolving each
        // one shows whether it still points into the SDK's folder.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().startsWith(sdkDir)) {
                open.add(fd.getCanonicalPath());
            }
        }
        assertEquals(Collections.emptyList(), open);
    }

    @Test
    public void uploadAllGallevoDataNeedsAContainerAndANetwork() throws Exception {
        // Without a notification container the upload fails with GALLEVO_DEBUG_UPLOAD_ERROR.
        assertEquals(GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
                uploadAllGallevoData(null, () -> { }).getErrorCode());
        // With no active network the same error comes back, and in neither case is the upload_file
        // folder created.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR, uploadAllGallevoData(
                new GallevoNotificationContainer(7, new Notification()), () -> { })
                .getErrorCode());
        assertFalse(new File(BackendStandIn.RECEIVED, "upload_file").exists());
    }

    /**
     * Runs GallevoDebug.uploadAllGallevoData for the host's configuration until its callback,
     * which first runs {@code onResult}.
     */
    private GallevoOperationResult uploadAllGallevoData(GallevoNotificationContainer container,
                                                        Runnable onResult) {
        // The one-element array carries the result out of the callback lambda.
        GallevoOperationResult[] result = new GallevoOperationResult[1];
        GallevoDebug.uploadAllGallevoData(app,
                new GallevoConfiguration("standin-sdk-key", "driver-1"), container, r -> {
                    // onResult runs before the result is stored, so it observes the state at
                    // callback time, while the wait loop is still running.
                    onResult.run();
                    result[0] = r;
                });
        // Idles until the callback stores a result or 60 s pass; after a timeout the method
        // returns null.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            SdkTestSupport.idle();
        }
        // One more idle runs what the callback left queued before the caller checks the aftermath.
        SdkTestSupport.idle();
        return result[0];
    }

    private void startDrive() {
        // Starts a manual drive with the tracking id commute-1, which the trip summary later
        // carries.
        assertTrue(SdkTestSupport.call(cb -> Gallevo.startDrive(app, "commute-1", cb))
                .isSuccess());
    }


    /**
     * Keeps the query's order, which the comparison with the uploaded timestamps relies on.
     */
    private static List<Long> timestamps(List<GPS> fixes) {
        List<Long> timestamps = new ArrayList<>();
        for (GPS fix : fixes) {
            timestamps.add(fix.timestamp);
        }
        return timestamps;
    }

    /**
     * Each uploaded point is an array whose second element is the BSON document holding the fix's
     * timestamp.
     */
    private static List<Long> uploadedTimestamps(List<Object[]> points) {
        List<Long> timestamps = new ArrayList<>();
        for (Object[] point : points) {
            timestamps.add(((BsonDocument) point[1]).getInt64("timestamp").getValue());
        }
        return timestamps;
    }
}
