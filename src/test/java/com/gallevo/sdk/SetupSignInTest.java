/*
 * Robolectric tests of setup signing in through BackendStandIn, each run between
 * SdkTestSupport.start and stop. A successful setup is checked for everything it leaves behind:
 * the state, the SDK's own driver id, the queued driver record, the periodic jobs and the setup
 * alarm. A refused sign-in and a stopped backend each map to their own error code and leave the
 * SDK not set up. The application id is stored only once a sign-in succeeds.
 */
package com.gallevo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.GallevoSharedPreferences;
import com.gallevo.sdk.data.Driver;
import com.gallevo.sdk.receiver.SetupReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.backend.BackendStandIn;

/** Setup signs in through the host's proxy (the backend stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SetupSignInTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        SdkTestSupport.start();
    }

    @After
    public void stop() throws Exception {
        SdkTestSupport.stop();
    }

    @Test
    public void anAcceptedSignInSetsTheSdkUpForTheDriver() {
        GallevoOperationResult result = SdkTestSupport.setup("driver-1");

        // The error message serves as the assertion message, so a failed setup explains itself.
        assertTrue(result.getErrorMessage(), result.isSuccess());
        assertTrue(Gallevo.isSDKSetup(context));
        GallevoState state = Gallevo.getGallevoState(context);
        // The host's driver id is kept in the configuration exactly as given.
        assertEquals("driver-1", state.gallevoConfiguration.getDriverId());
        // The SDK's own id for the driver, computed from the signed-in application's id.
        String driverId = GallevoSharedPreferences.getInstance(context).getDriverId();
        // This internal id, not the host's, keys the driver's own store below, and it is always 12
        // characters long.
        assertEquals(12, driverId.length());
        // The driver record waits in the driver's own store for upload.
        List<Driver> drivers = DataStore.forDriverId(driverId).queryDrivers(Long.MAX_VALUE);
        // The first queued driver record carries the host's id as its userId.
        assertEquals("driver-1", drivers.get(0).userId);
        // The periodic jobs went to Android's JobScheduler, and the setup alarm is set.
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        for (String tag : new String[] {"gallevo_required_UPLOAD", "gallevo_required_CLEANUP",
                "gallevo_required_KILL_SWITCH_POLLER", "gallevo_required_RESET_CONNECTIONS"}) {
            // The scheduled job ids are the tags' String.hashCode values, so each tag is looked up
            // by its hash.
            assertNotNull(tag, jobs.getPendingJob(tag.hashCode()));
        }
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The next scheduled alarm's PendingIntent targets SetupReceiver.
        assertEquals(SetupReceiver.class.getName(), shadowOf(shadowOf(alarms)
                .peekNextScheduledAlarm().operation).getSavedIntent().getComponent()
                .getClassName());
    }

    @Test
    public void aRejectedSignInIsAnInvalidSdkKey() {
        // Makes the sign-in refuse the key, which setup then reports as INVALID_SDK_KEY.
        BackendStandIn.rejectSignIn();

        GallevoOperationResult result = SdkTestSupport.setup("driver-1");

        assertEquals(GallevoErrorCode.INVALID_SDK_KEY, result.getErrorCode());
        assertFalse(Gallevo.isSDKSetup(context));
    }

    @Test
    public void anUnreachableBackendIsNoNetwork() {
        // With the backend stopped the sign-in cannot connect, and setup reports
        // NETWORK_NOT_AVAILABLE rather than a key error.
        BackendStandIn.stop();

        GallevoOperationResult result = SdkTestSupport.setup("driver-1");

        assertEquals(GallevoErrorCode.NETWORK_NOT_AVAILABLE, result.getErrorCode());
        assertFalse(Gallevo.isSDKSetup(context));
    }

    @Test
    public void theApplicationIdComesWithTheSignIn() {
        GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
        // No application id is stored before setup.
        assertNull(preferences.getApplicationId());

        assertTrue(SdkTestSupport.setup("driver-1").isSuccess());

        // A successful setup stores the application id that the sign-in returned.
        assertEquals("standin-application", preferences.getApplicationId());
    }
}
