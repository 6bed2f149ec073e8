/*
 * Covers the account-level operations of the public API: calling setup again with the same or
 * another driver, teardown, wipeOut, and sessions that tag drives. Each test runs on a device
 * prepared by SdkTestSupport.start and stopped afterwards. Outcomes are checked through SDK state,
 * shared preferences, the database list, pending jobs and alarms. Order matters in several tests:
 * wipeOut is only accepted after teardown, and a session must be started before the drive it is
 * meant to tag.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;

import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.config.IoUtils;
import com.google.android.gms.location.ActivityRecognition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import standin.backend.BackendStandIn;

/** Setting the SDK up again, tearing it down, wiping it out, and tagging drives with a session. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void setupWithTheSameConfigurationKeepsTheSignInAndAppliesTheMode() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // A second sign-in would now be refused.
        BackendStandIn.rejectSignIn();

        // The key and driver match the first setup, so this call can only succeed by keeping the
        // existing sign-in; only the detection mode differs.
        assertTrue(SdkTestSupport.call(cb -> Gallevo.setup(app, new GallevoConfiguration("standin-sdk-key",
                "driver-1", GallevoDriveDetectionMode.AUTO_OFF), SdkTestSupport.HostReceiver.class,
                SdkTestSupport.Provider.class, cb)).isSuccess());

        assertEquals(GallevoDriveDetectionMode.AUTO_OFF, Gallevo.getGallevoState(app)
                .gallevoConfiguration.getGallevoDriveDetectionMode());
        // AUTO_OFF leaves no activity recognition request registered.
        assertTrue(ActivityRecognition.ActivityRecognitionApi.getRequests().isEmpty());
    }

    @Test
    public void setupForAnotherDriverSignsInAgainAndHandsTheOldDriverOver() {
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // This is the driver id kept in preferences, not the one in the configuration; a different
        // value after the second setup shows a new sign-in took place.
        String oldDriverId = GallevoSharedPreferences.getInstance(app).getDriverId();

        assertTrue(SdkTestSupport.setup("driver-2").isSuccess());

        assertEquals("driver-2", Gallevo.getGallevoState(app).gallevoConfiguration.getDriverId());
        String newDriverId = GallevoSharedPreferences.getInstance(app).getDriverId();
        assertNotEquals(oldDriverId, newDriverId);
        // The new driver id already has its own data store.
        assertNotNull(DataStore.forDriverId(newDriverId));
        // The old driver's data is left to the lame-duck job, which uploads and deletes it.
        assertEquals(oldDriverId, app.getSystemService(JobScheduler.class)
                .getPendingJob("gallevo_lame_duck".hashCode()).getTransientExtras()
                .getString("driver_ids_bundle_key"));
    }

    @Test
    public void wipeOutNeedsATeardownAndThenRemovesTheSdkData() {
        // Teardown succeeds even when the SDK was never set up.
        assertTrue(SdkTestSupport.call(cb -> Gallevo.teardown(app, cb)).isSuccess());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        String databaseName = DataStore.getDatabaseName(
                GallevoSharedPreferences.getInstance(app).getDriverId());

        // While the SDK is set up, wipeOut is refused and nothing is deleted.
        assertEquals(GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN,
                SdkTestSupport.call(cb -> Gallevo.wipeOut(app, cb)).getErrorCode());
        assertTrue(SdkTestSupport.call(cb -> Gallevo.teardown(app, cb)).isSuccess());

        // Teardown alone clears the state, every alarm and every pending job, but keeps the
        // driver's database; only wipeOut removes that.
        assertFalse(Gallevo.isSDKSetup(app));
        assertNull(Gallevo.getGallevoState(app));
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(Arrays.asList(app.databaseList()).contains(databaseName));

        assertTrue(SdkTestSupport.call(cb -> Gallevo.wipeOut(app, cb)).isSuccess());
        // wipeOut empties the SDK's preferences file, deletes the driver's database and removes
        // the SDK directory from disk.
        assertTrue(app.getSharedPreferences("com.gallevo.sdk._prefs", 0).getAll().isEmpty());
        assertFalse(Arrays.asList(app.databaseList()).contains(databaseName));
        assertFalse(IoUtils.getSdkDirectory(app).exists());
    }

    @Test
    public void aSessionTagsTheNextDrive() {
        // Session calls return their result directly rather than through a callback, and both need
        // setup first.
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP,
                Gallevo.startSession(app, "session-1").getErrorCode());
        assertEquals(GallevoErrorCode.SDK_NOT_SETUP, Gallevo.stopSession(app).getErrorCode());
        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());
        // An empty id and one containing a slash are both rejected.
        assertEquals(GallevoErrorCode.INVALID_SESSION_ID,
                Gallevo.startSession(app, "").getErrorCode());
        assertEquals(GallevoErrorCode.INVALID_SESSION_ID,
                Gallevo.startSession(app, "session/1").getErrorCode());

        // Ids are cut to 64 characters.
        String longId = new String(new char[70]).replace('\0', 's');
        // The 70-character id built above is accepted and stored as its first 64 characters.
        assertTrue(Gallevo.startSession(app, longId).isSuccess());
        assertTrue(SdkTestSupport.call(cb -> Gallevo.startDrive(app, "commute-1", cb)).isSuccess());
        assertEquals(longId.substring(0, 64), Gallevo.getActiveDriveInfo(app).sessionId);

        // The session is stopped before the first drive ends, and the drive started after that has
        // a null session id.
        assertTrue(Gallevo.stopSession(app).isSuccess());
        assertTrue(SdkTestSupport.call(cb -> Gallevo.stopManualDrive(app, cb)).isSuccess());
        assertTrue(SdkTestSupport.call(cb -> Gallevo.startDrive(app, "commute-2", cb)).isSuccess());
        assertNull(Gallevo.getActiveDriveInfo(app).sessionId);
    }
}
