/*
 * Runs the SDK's scheduled jobs by name through SdkTestSupport.runJob, after building the state
 * each job acts on. Each test then checks the store, preferences, the database list, uploads or
 * pending jobs. Most job names, such as gallevo_required_CLEANUP, add the prefix gallevo_required_
 * to a job type. The lame-duck job runs under gallevo_lame_duck and is scheduled when a second
 * driver sets up. The drive helper runs a complete manual drive, so a test can build up trips and
 * their fixes before a job runs.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;

import com.gallevo.sdk.config.DataRecord;
import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.DataType;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.data.GPS;
import com.google.android.gms.location.ActivityRecognition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.backend.BackendStandIn;

/**
 * The periodic jobs the SDK schedules, run by GallevoJobService as Android's JobScheduler runs
 * them: clean-up, the kill switch, resetting connections and the lame-duck clean-up of another
 * driver's data.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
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
    public void cleanUpDeletesTheUploadedRowsOfTheDrivesBeforeTheLast() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        drive("commute-1");
        // Running the drives an hour apart keeps their fixes in separate time ranges.
        SdkTestSupport.advance(3_600_000L);
        drive("commute-2");
        // Uploading first marks the rows as uploaded, and only uploaded rows are cleaned up.
        SdkTestSupport.runJob("gallevo_required_UPLOAD");
        DataStore store = DataStore.getInstance();
        // Index 1 is the second drive here, and its start timestamp splits the rows into the two
        // drives.
        long secondStart = store.getTrips(0, Long.MAX_VALUE, -1).get(1).timestamp;
        List<GPS> secondDrive = store.query(GPS.class, secondStart, Long.MAX_VALUE, -1);
        // The first drive's rows exist before clean-up, so the size check after it shows they were
        // removed.
        assertTrue(store.query(GPS.class, 0, secondStart - 1, -1).size() > 0);

        SdkTestSupport.runJob("gallevo_required_CLEANUP");

        // Rows from the last drive's start on stay (its partial trip bounds the clean-up), and
        // trips stay while their drive time is under the 30 hours kept.
        assertEquals(secondDrive.size(), store.query(GPS.class, 0, Long.MAX_VALUE, -1).size());
        // Two drives of about thirty seconds each are far under the thirty hours kept, so both
        // trips remain.
        assertEquals(2, store.getTrips(0, Long.MAX_VALUE, -1).size());
    }

    @Test
    public void theKillSwitchKeepsTheSdkWhileSignInIsAcceptedAndTearsItDownOnA401() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        GallevoSharedPreferences prefs = GallevoSharedPreferences.getInstance(app);
        long signedIn = prefs.getLastAuthenticationSuccessTimestamp();
        // An hour passes so the refreshed sign-in time can be told apart from the first one.
        SdkTestSupport.advance(3_600_000L);

        SdkTestSupport.runJob("gallevo_required_KILL_SWITCH_POLLER");
        assertTrue(Gallevo.isSDKSetup(app));
        // The poller signed in again and stored the new time, within a second of the advanced
        // clock.
        assertEquals(signedIn + 3_600_000L, (long) prefs.getLastAuthenticationSuccessTimestamp(),
                1_000L);

        BackendStandIn.rejectSignIn();
        // With sign-in rejected, the poller tears the SDK down, leaving no state and no pending
        // jobs.
        SdkTestSupport.runJob("gallevo_required_KILL_SWITCH_POLLER");
        assertFalse(Gallevo.isSDKSetup(app));
        assertNull(Gallevo.getGallevoState(app));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void resetConnectionsArmsActivityRecognitionAgain() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // Play services lost the request, as after an update of its app.
        ActivityRecognition.ActivityRecognitionApi.getRequests().clear();

        // The job registers the request again; exactly one is expected, not a duplicate.
        SdkTestSupport.runJob("gallevo_required_RESET_CONNECTIONS");

        assertEquals(1, ActivityRecognition.ActivityRecognitionApi.getRequests().size());
    }

    @Test
    public void theLameDuckJobUploadsTheOtherDriversDataAndDeletesItsDatabase() throws Exception {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // The internal driver id is saved before the second setup replaces it in preferences.
        String oldDriverId = GallevoSharedPreferences.getInstance(app).getDriverId();
        drive("commute-1");
        assertTrue(SdkTestSupport.setup("driver-2").isSuccess());
        String oldDatabase = DataStore.getDatabaseName(oldDriverId);
        assertTrue(Arrays.asList(app.databaseList()).contains(oldDatabase));
        // Nothing of the first driver's was uploaded before the job ran.
        assertTrue(SdkTestSupport.uploaded(DataType.GPS).isEmpty());

        SdkTestSupport.runJob("gallevo_lame_duck");

        List<Object[]> gps = SdkTestSupport.uploaded(DataType.GPS);
        assertFalse(gps.isEmpty());
        List<Object[]> drivers = SdkTestSupport.uploaded(DataType.Driver);
        assertEquals(1, drivers.size());
        // The single Driver record ties the old internal driver id to the first user's id.
        for (Object[] point : drivers) {
            DataRecord record = (DataRecord) point[0];
            assertEquals(oldDriverId, record.driverId);
            assertEquals("driver-1", record.userId);
        }
        // One trip summary, for the one drive driver-1 made.
        assertEquals(1, SdkTestSupport.uploaded(DataType.TripSummary).size());
        // Once its data is uploaded, the old database is deleted, while the current driver's store
        // is kept.
        assertFalse(Arrays.asList(app.databaseList()).contains(oldDatabase));
        assertNotNull(DataStore.forDriverId(GallevoSharedPreferences.getInstance(app)
                .getDriverId()));
    }

    /** A manual drive north at 15 m/s for half a minute. */
    private void drive(String trackingId) {
        // Both the start and the stop must succeed, so a test never goes on with a half-open
        // drive.
        assertTrue(SdkTestSupport.call(cb -> Gallevo.startDrive(app, trackingId, cb))
                .isSuccess());
        SdkTestSupport.drive(30, 15f);
        assertTrue(SdkTestSupport.call(cb -> Gallevo.stopManualDrive(app, cb)).isSuccess());
    }

    @Test
    public void theLameDuckWatermarkJobDeletesTheOtherDriversDatabase() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        String oldDatabase = DataStore.getDatabaseName(
                GallevoSharedPreferences.getInstance(app).getDriverId());
        assertTrue(SdkTestSupport.setup("driver-2").isSuccess());
        assertTrue(Arrays.asList(app.databaseList()).contains(oldDatabase));
        // Scheduled through the SDK's own JobScheduler, which shares its simple name with
        // Android's class imported above, hence the full name.
        com.gallevo.sdk.config.JobScheduler.getInstance(app).schedule(
                com.gallevo.sdk.config.JobScheduler.JobType.LAME_DUCK_WATERMARK, true);
        SdkTestSupport.idle();

        SdkTestSupport.runJob("gallevo_required_LAME_DUCK_WATERMARK");

        // Running the watermark job removes the old driver's database.
        assertFalse(Arrays.asList(app.databaseList()).contains(oldDatabase));
    }
}
